package com.ralvaza.common.excelwrapper.util

import com.ralvaza.common.excelwrapper.parser.FileResourceFlatFileReader

object SamplerHelper {
  type CellAddress = Map[Int, Seq[(Int, Short)]]

  def prepareData(rows: FileResourceFlatFileReader, rowScanDepth: Int): List[List[String]] =
    // A failure while reading or mapping rows is thrown to the caller.
    rows.take(rowScanDepth).parMap {
      row =>
        row.values.toList
    }.toList
}
