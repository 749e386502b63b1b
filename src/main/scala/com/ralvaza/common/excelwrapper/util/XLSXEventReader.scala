/*
 * Reads an XLSX file read-only through POI's event reader and returns its sheet names in order,
 * closing the package afterwards.
 */
package com.ralvaza.common.excelwrapper.util

import java.io._

import org.apache.poi.openxml4j.opc.{OPCPackage, PackageAccess}
import org.apache.poi.xssf.eventusermodel.XSSFReader

import scala.collection.JavaConversions.asScalaIterator

object XLSXEventReader {
  def sheetNames(in: File): Seq[String] = {
    val pkg = OPCPackage.open(in, PackageAccess.READ)
    try {
      val r = new XSSFReader(pkg)
      val sheets = r.getSheetsData.asInstanceOf[XSSFReader.SheetIterator]
      // collect sheetNames by iterating sheets
      asScalaIterator(sheets).map {
        _ ⇒
          // Element ignored: the iterator names the sheet last returned, and toList forces this
          // before the package closes.
          sheets.getSheetName
      }.toList
    } finally {
      try {
        pkg.close()
      } catch {
        case e: Exception =>
          // Close the package without saving it
          pkg.revert()
      }
    }
  }
}
