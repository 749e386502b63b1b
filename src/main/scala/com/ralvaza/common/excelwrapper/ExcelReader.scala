/*
 * Reads spreadsheet rows from a flat-file reader and turns each into an array of values in the
 * query's column order. At construction it opens a row iterator, optionally limited to the first N
 * rows, and, if any row exists, samples the file to map column names to cell ordinals. Callers
 * call next() to check for a row and getValues() to consume it. Timestamp columns become
 * epoch-millisecond Longs, and other columns go through convertValue. Failures are logged and
 * rethrown as generic exceptions.
 */
package com.ralvaza.common.excelwrapper

import scala.collection.JavaConverters._
import scala.collection.breakOut
import com.ralvaza.connectors.{ColumnSchema, ConnectorDataReader, Query, SqlDbType}
import com.ralvaza.common.excelwrapper.ExcelWrapper.Header
import com.ralvaza.common.excelwrapper.parser.FileResourceFlatFileReader
import com.ralvaza.common.excelwrapper.util.{Constants, SamplerHelper}
import com.ralvaza.common.typesampler.entity.{SimpleEntity, TypeEntity}
import com.ralvaza.common.typesampler.TypeSampler
import org.apache.logging.log4j.LogManager
import org.apache.poi.ss.usermodel.DateUtil
import org.apache.poi.ss.util.CellReference
import org.joda.time.format.DateTimeFormat
import org.joda.time.{DateTime, DateTimeZone}

import scala.util.{Failure, Success, Try}

class ExcelReader(
    flatFileReader: FileResourceFlatFileReader,
    headers: Option[IndexedSeq[Header]],
    query: Query,
    takeOnlyNRows: Option[Int] = None,
    rowScanDepth: Int,
    patterns: Seq[TypeEntity],
    convertValue: Function2[ColumnSchema, Option[String], Option[String]] = (_, value) => value
) extends ConnectorDataReader {

  private val columns = query.getColumns

  private val logger = LogManager.getLogger

  private val maxDate = new DateTime(9999, 1, 1, 0, 0, 0, DateTimeZone.UTC)

  /**
   * If opening the reader throws, this is None, so next() returns false and getValues returns an
   * empty array.
   */
  private val iterator = Try(takeOnlyNRows.map(flatFileReader.take(_).toIterator()).getOrElse(flatFileReader.toIterator())).toOption

  /**
   * Without headers, names are column letters built from the ordinal, e.g. ordinal 0 gives "A" and
   * 27 gives "AB".
   */
  private val mapper = SpreadSheetMapper(
    if (iterator.exists(_.nonEmpty))
      TypeSampler.sampleWithoutTypeDetection(
        SamplerHelper.prepareData(flatFileReader, rowScanDepth),
        rowScanDepth
      )
        .par
        .map(t =>
          headers
            .map(h => ExcelWrapper.mapColumnName(t, Some(h)))
            .getOrElse(CellReference.convertNumToColString(t.ordinal) -> t.ordinal)
        )(breakOut)
    else Map.empty
  )

  /**
   * Only checks for a row; it does not advance, since getValues takes the row.
   */
  override def next(): Boolean = iterator.exists(_.hasNext) && !columns.isEmpty

  override def getValues(): Array[AnyRef] = wrapExceptions {
    iterator match {
      case Some(i) => {
        val row = i.next()

        columns.asScala.map { column =>
          val value = row.get(mapper(column.getName))

          if (isDateType(column)) {
            // The date pattern is the sampled entity whose ordinal matches the column's ordinal.
            val pattern = patterns
              .find(entity => entity.ordinal == column.getOrdinal)
              .getOrElse(new SimpleEntity(SqlDbType.Empty, 0))
              .pattern

            parseExcelDate(value, pattern)
          } else {
            convertValue(column, value).getOrElse(Constants.empty)
          }
        }.toArray
      }
      case None => Array.empty
    }
  }

  private def isDateType(column: ColumnSchema): Boolean = {
    SqlDbType.normalize(column.getSqlDbtype) == SqlDbType.Timestamp
  }

  /**
   * A successful pattern parse that is not before 9999-01-01 UTC yields null without trying the
   * Excel serial-number fallback. Null is also returned when both attempts fail.
   */
  private def parseExcelDate(cell: Option[String], pattern: String): Object = {
    val maybeDateFromPattern = Try {
      val format = DateTimeFormat.forPattern(pattern).withZoneUTC()
      val date = DateTime.parse(
        cell.getOrElse(Constants.empty),
        format
      )
      if (date.isBefore(maxDate)) Option(date.getMillis: java.lang.Long)
      else Option.empty
    }

    maybeDateFromPattern.getOrElse(
      Try {
        (DateUtil.getJavaDate(cell.getOrElse(Constants.empty).toDouble).getTime: java.lang.Long)
      }.toOption
    ).orNull
  }

  private case class SpreadSheetMapper(mapped: Map[String, Int]) {

    private def formatHeader(str: String): String = {
      str
        .toLowerCase
        .replaceAll("""[\[\]!@#$%^&*()_+:?<>~`\s"'\\/;=№,|{}]""", "")
    }

    private lazy val formattedMap = mapped.map { case (key, value) => formatHeader(key) -> value }

    private val stripUnderscoreBeforeSuffix = """(.*)(_)([0-9]*)""".r

    /**
     * Tries the exact name first, then a formatted header; "name_3" looks up "name3". A missing
     * key throws NoSuchElementException.
     */
    def apply(key: String): Int = {
      mapped
        .get(key)
        .orElse { // fall back to the formatted header names
          key match {
            case stripUnderscoreBeforeSuffix(key, _, suffix) =>
              Option(formattedMap(key + suffix))
            case _ =>
              Option(formattedMap(key))
          }
        }
        .get
    }
  }

  private def wrapExceptions[T](expr: => T): T = {
    Try(expr) match {
      case Success(value) => value
      // Missing columns and an exhausted iterator both end up here and are reported as a changed
      // source file.
      case Failure(e: NoSuchElementException) =>
        logger.error(e.getMessage)
        throw new NoSuchElementException(Constants.sourceFileChanged)
      case Failure(e) =>
        logger.error(e.getMessage)
        throw new RuntimeException(Constants.unexpectedError)
    }
  }

}
