/*
 * Infers one SQL column type for each column of string rows, or with sampleWithoutTypeDetection
 * only numbers the columns. sample scans up to rowScanDepth rows, turns them into per-column
 * (value, guessed type) pairs with toColumnarTypes, and reduces each column to a single type with
 * columnType. For timestamp columns it picks the date pattern that parses the most non-empty
 * values, and falls back to Text below the matching level. Empty columns without a header are
 * dropped, and the remaining Empty columns become Text. The filterPattern helpers parse values
 * with Joda-Time in UTC; the zero-date variant also accepts values whose digits are all zeros.
 */
package com.ralvaza.common.typesampler

import com.ralvaza.common.typesampler.entity.{DateTimeEntity, SimpleEntity, TypeEntity}
import com.ralvaza.common.typesampler.util.{LocaleInfo, TypeUtil}
import com.ralvaza.connectors.SqlDbType
import com.ralvaza.connectors.SqlDbType._
import org.apache.logging.log4j.LogManager
import org.joda.time.format.DateTimeFormat

import java.util.Locale
import scala.collection.mutable.ListBuffer
import scala.collection.parallel.immutable.ParSeq
import scala.util.{Failure, Success, Try}

object TypeSampler {
  type ColumnsType = ParSeq[ParSeq[(String, SqlDbType)]]
  private val logger = LogManager.getLogger
  /**
   * Lower rank means a wider type, and columnType uses minBy on it, so a column holding both Int
   * and VarChar ranks VarChar first.
   */
  private val typeOrdering: Map[SqlDbType, Int] = Map(
    SqlDbType.VarChar -> 1,
    SqlDbType.Timestamp -> 2,
    SqlDbType.Decimal -> 3,
    SqlDbType.BigInt -> 4,
    SqlDbType.Int -> 5,
    SqlDbType.Empty -> 6
  )

  def sample(
      rows: List[List[String]],
      locale: String,
      datePatterns: Seq[String],
      rowScanDepth: Int = 1000,
      headersOption: Option[IndexedSeq[String]] = None,
      datePatternMatchingLevel: Float = 0.9f
  ): Seq[TypeEntity] = {
    val sizedRows: ParSeq[List[String]] = rows.par.take(rowScanDepth)

    val localeInfo = LocaleInfo(Locale.forLanguageTag(locale), datePatterns)
    val columnarTypes: ColumnsType = toColumnarTypes(sizedRows, localeInfo, isDateType)

    columnarTypes.zipWithIndex
      .map { case (element, index) =>
        // Only non-Empty cells are scored, e.g. a pattern parsing 9 of 10 filled cells gives 0.9,
        // which meets the default level and yields DateTimeEntity.
        if (isDateType(columnType(element))) {
          val (pattern, matching) =
            bestPatternForColumn(element.filter(p => p._2 != SqlDbType.Empty), datePatterns)
          if (pattern != null && matching >= datePatternMatchingLevel) {
            DateTimeEntity(pattern, index)
          } else {
            logger.warn(
              s"Column with index $index will have Text type since no datetime pattern matched with sufficient level"
            )
            SimpleEntity(SqlDbType.Text, index)
          }
        } else {
          SimpleEntity(
            SqlDbType.normalize(
              columnType(element)
            ),
            index
          )
        }
      }
      //filter columns with empty rows + without header
      .filter(schemaElem =>
        headersOption
          .map { h =>
            // The Try covers header lists shorter than the column count; a missing or empty header
            // counts as no header, so an Empty column is dropped, while a named Empty column is
            // kept and later becomes Text.
            val maybeElement: Try[String] = Try(h(schemaElem.ordinal))
            if (maybeElement.isFailure | maybeElement.getOrElse("").isEmpty)
              schemaElem.sqlDbType != SqlDbType.Empty
            else true
          } getOrElse (schemaElem.sqlDbType != SqlDbType.Empty)
      )
      //fallback empty columns to text type
      .map(schemaElem =>
        if (schemaElem.sqlDbType == SqlDbType.Empty) SimpleEntity(Text, schemaElem.ordinal)
        else schemaElem
      )
      .toList
  }

  def sampleWithoutTypeDetection(
      rows: List[List[String]],
      rowScanDepth: Int = 1000
  ): List[TypeEntity] = {
    // Column count is based on row with max column number; no rows give no columns.
    val sizedRows = rows.par.take(rowScanDepth)
    if (sizedRows.isEmpty) Nil
    else sizedRows
      .maxBy(row => row.size)
      .zipWithIndex
      .map { case (value, index) => SimpleEntity(null, index) }
  }

  private def isDateType(sqlDbType: SqlDbType): Boolean =
    SqlDbType.normalize(sqlDbType) == SqlDbType.Timestamp

  def filterPattern(value: String, pattern: String): Boolean = {
    // An invalid pattern string throws here, outside the Try, instead of returning false.
    val format = DateTimeFormat.forPattern(pattern).withZoneUTC()
    Try(format.parseDateTime(value)).isSuccess
  }

  def filterPatternWithZerodate(value: String, pattern: String): Boolean = {
    val format = DateTimeFormat.forPattern(pattern).withZoneUTC()
    Try(format.parseDateTime(value)) match {
      case Success(date) => true
      // Out-of-range failures are retried as zero dates, e.g. "0000-00-00" strips to "00000000",
      // parses to 0 and is accepted.
      case Failure(e) if e.getMessage.contains("be in the range") => this.isDateWithZero(value)
      case Failure(e) => false
    }
  }
  def isDateWithZero(value: String): Boolean = {
    // An empty or overflowing digit string fails toLong and falls back to -1, so it returns false.
    Try(value.replaceAll("[^0-9]", "").toLong).getOrElse(-1L) == 0
  }

  def bestPatternForColumn(value: String, datePatterns: Seq[String]): Seq[String] = {
    val filteredPatterns: Seq[String] = datePatterns.flatMap { p =>
      // Drops a yyyy pattern whose yy twin is also listed, e.g. with "dd.MM.yyyy" and "dd.MM.yy"
      // only "dd.MM.yy" is kept; the yy pattern survives because it is compared only against the
      // other patterns.
      if (datePatterns.filter(_ != p).contains(p.replace("yyyy", "yy"))) None
      else Some(p)
    }
    // java gets all of first digits to year
    filteredPatterns.filter(filterPattern(value, _))
  }

  // returns pair of pattern and matching level
  def bestPatternForColumn(
      column: ParSeq[(String, SqlDbType)],
      datePatterns: Seq[String]
  ): (String, Float) = {
    // Duplicated patterns with 'yy' and 'yyyy' cause miscalculations of type,
    // java gets all of first digits to year
    val (pattern, count) = datePatterns
      .map(pattern => pattern -> column.count(e => filterPattern(e._1, pattern)))
      .reduceLeft((row1, row2) => if (row1._2 >= row2._2) row1 else row2)

    // On a tie in count, the earlier pattern wins, and an empty datePatterns makes the reduce
    // throw; 9 matches in 10 cells give 0.9, while an empty column gives 0/0 = NaN, which never
    // passes the level check in sample.
    pattern.replace("yyyy", "yy") -> count.toFloat / column.size.toFloat
  }

  /**
   * Same yy-twin filtering as bestPatternForColumn, but all-zero dates also count as matches.
   */
  def bestPatternForColumnForDataReader(value: String, datePatterns: Seq[String]): Seq[String] = {
    val filteredPatterns: Seq[String] = datePatterns.flatMap { p =>
      if (datePatterns.filter(_ != p).contains(p.replace("yyyy", "yy"))) None
      else Some(p)
    }
    // java gets all of first digits to year
    filteredPatterns.filter(filterPatternWithZerodate(value, _))
  }

  /**
    * Transposes rows into columns of (value, guessed type) pairs,
    * one ParSeq per column.
    *
    * The row value is copied to tuple._1 only where isCopyNeeded holds for the guessed type
    * (e.g. dates, whose formats are matched later); otherwise tuple._1 is empty.
    */

  private def toColumnarTypes(
      rows: ParSeq[List[String]],
      localeInfo: LocaleInfo,
      isCopyNeeded: SqlDbType => Boolean = dbType => false
  ): ColumnsType = {
    val buf = new ListBuffer[ParSeq[(String, SqlDbType)]]
    // Empty rows are removed first so that headOption always finds a value; each pass then takes
    // one value from the head of every row to build the next column.
    var remainingRows = rows.filter(r => r.nonEmpty)
    while (remainingRows.nonEmpty) {
      buf += remainingRows.map { el =>
        val guessedType: SqlDbType = TypeUtil.guessType(el.headOption.getOrElse(""), localeInfo)
        (if (isCopyNeeded(guessedType)) el.headOption.getOrElse("") else "", guessedType)
      }
      // Rows that run out are dropped, so ragged input gives shorter later columns, e.g. rows of 2
      // and 1 values give a column of 2 entries and then a column of 1.
      remainingRows = remainingRows.map(r => r.tail).filter(r => r.nonEmpty)
    }
    buf.toList.par
  }

  private def columnType(possibleTypes: ParSeq[(String, SqlDbType)]): SqlDbType = {
    val types: ParSeq[SqlDbType] = possibleTypes.map(_._2)
    val transformedTypes =
      // Mixed numeric types are widened, checked in this order so that only one rewrite applies,
      // e.g. Int, Int, Decimal becomes three Decimal.
      if (types.exists(p => p == SqlDbType.Int) && types.exists(p =>
            p == SqlDbType.Decimal
          )) {
        types.map(p => if (p == SqlDbType.Int) SqlDbType.Decimal else p)
      } else if (types.exists(p => p == SqlDbType.Int) && types
          .exists(p => p == SqlDbType.BigInt)) {
        types.map(p => if (p == SqlDbType.Int) SqlDbType.BigInt else p)
      } else if (types.exists(p => p == SqlDbType.Decimal) && types
          .exists(p => p == SqlDbType.BigInt)) {
        types.map(p => if (p == SqlDbType.BigInt) SqlDbType.Decimal else p)
      } else types
    val orderingType = transformedTypes.minBy(typeOrdering)
    val counts = transformedTypes.groupBy(identity).mapValues(_.size).filter(p => p._1 != Empty)
    val maxOccurrenceEntry = transformedTypes
      .groupBy(identity)
      .mapValues(_.size)
      .maxBy(p => if (p._1 == Empty) -1 else p._2)
    // Non-empty types tied for the top count resolve to the widest, e.g. two VarChar and two Int
    // give VarChar.
    val sameCountEntries = counts.filter(pair => pair._2 == maxOccurrenceEntry._2)
    if (sameCountEntries.size > 1) {
      // in case Text is present in equally-occurring types
      return counts.keys.minBy(typeOrdering)
    }
    // Otherwise the most frequent type wins over a wider minority, e.g. nine Int and one VarChar
    // give Int.
    val maxOccurrencesType = maxOccurrenceEntry._1
    if (orderingType == maxOccurrencesType)
      orderingType
    else if (orderingType == Decimal && maxOccurrencesType == Int)
      // to avoid precision loss
      orderingType
    else
      maxOccurrencesType
  }
}
