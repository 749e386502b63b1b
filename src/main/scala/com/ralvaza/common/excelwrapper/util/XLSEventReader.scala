package com.ralvaza.common.excelwrapper.util

import java.io._

import org.apache.poi.hssf.eventusermodel.{HSSFRequest, HSSFEventFactory, HSSFListener}
import org.apache.poi.hssf.record.{BoundSheetRecord, Record}
import org.apache.poi.poifs.filesystem.POIFSFileSystem

import scala.collection.mutable

private[this] class XLSEventReader(in: InputStream) extends HSSFListener {
  // Accumulates the names of the sheets in this workbook
  private val sheetNames = mutable.ArrayBuffer.empty[String]
  /**
   * The stream is read here, so non-OLE 2 input fails at construction, before process runs.
   */
  private[this] val fs = new POIFSFileSystem(in)

  /**
    * Callback function presented by the POI API
    */
  override def processRecord(record: Record): Unit = {
    record match {
      // Names are appended in the order their BoundSheetRecords are read from the workbook.
      case sheetRecord: BoundSheetRecord ⇒ sheetNames += sheetRecord.getSheetname
      case _ ⇒ // There are many other records not of interest
    }
  }

  /**
    * Perform the extraction
    */
  def process(): Unit = {
    val factory = new HSSFEventFactory
    val request = new HSSFRequest
    request.addListenerForAllRecords(this)
    factory.processWorkbookEvents(request, fs)
  }

  /**
    * Close down
    */
  def close(): Unit = {
    fs.close()
  }

}

object XLSEventReader {
  /**
    * @param in must be an OLE 2 compound document - other formats will fail
    */
  def sheetNames(in: File): Seq[String] = {
    val is = new BufferedInputStream(new FileInputStream(in))
    try {
      val reader = new XLSEventReader(is)
      reader.process()
      reader.close()
      // The names were all collected during process, so they stay readable after both closes.
      reader.sheetNames
    } finally is.close()
  }
}
