package com.ralvaza.common.excelwrapper

import java.io.{Closeable, File}
import java.text.DateFormat
import java.util.{Locale, Optional}

import com.ralvaza.common.excelwrapper.parser.{FileResourceExcelFlatFileReader, FileResourceFlatFileReader}
import com.ralvaza.common.excelwrapper.util._
import com.ralvaza.common.excelwrapper.util.StringUtils._
import com.ralvaza.common.typesampler.TypeSampler
import com.ralvaza.common.typesampler.entity.TypeEntity
import com.ralvaza.common.typesampler.util.TypeUtil
import com.ralvaza.connectors._
import fm.flatfile.FlatFileReaderOptions
import org.apache.poi.openxml4j.util.ZipSecureFile
import org.apache.poi.ss.util.{AreaReference, CellReference}

import scala.collection.JavaConversions._
import scala.collection.mutable
import scala.util.Try

object ExcelWrapper {

  case class Header(Name: String, Ordinal: Int)

  def mapColumnName(t: TypeEntity, headers: Option[IndexedSeq[Header]]): (String, Int) = {
    headers.flatMap(_.find(_.Ordinal == t.ordinal)) match {
      // No header for this ordinal, or an empty name, falls back to the column letter, e.g.
      // ordinal 27 gives "AB".
      case Some(a) if a.Name.nonEmpty => (a.Name.cleanUpSpecialSymbols, t.ordinal)
      case _ => (CellReference.convertNumToColString(t.ordinal), t.ordinal)
    }
  }

  def getAllTimePatterns(locale: Locale): List[String] = {

    val allDatePatterns: List[String] = getAllDatePatterns(locale)
    val allDateTimePatterns: List[String] = getAllDateTimePatterns(locale)
    (allDatePatterns ::: allDateTimePatterns ::: Constants.datePatterns.toList).distinct
  }

  private def getAllDatePatterns(locale: Locale): List[String] = {
    TypeUtil.dateFormatStyles
      .map(dateStyle => DateFormat.getDateInstance(dateStyle, locale).asInstanceOf[java.text.SimpleDateFormat].toPattern)
  }

  /**
   * Every date style is paired with every time style, so n styles give n*n patterns. Repeats are
   * dropped by distinct in getAllTimePatterns.
   */
  private def getAllDateTimePatterns(locale: Locale): List[String] = {
    for {
      dateStyle <- TypeUtil.dateFormatStyles
      timeStyle <- TypeUtil.dateFormatStyles
    } yield DateFormat.getDateTimeInstance(dateStyle, timeStyle, locale).asInstanceOf[java.text.SimpleDateFormat].toPattern
  }
}

/**
  * Wrapper for accessing table(s) data of excel file.
  * @param in File object representation of excel file.
  * @param useFirstRowAsColumnNames flag indicating if first data row should be used as column names for table created from excel sheet
  * @param rowScanDepth number of rows to check to determine if value in column is match to certain type
  * @param locale name of locale used to convert string values to corresponding data types
  * @param datePatternMatchingLevel measure of confidence [0..1] of parsing date values with a date pattern
  * @param isZipBombCheckingEnabled parameter to enable/disable ZipBomb checking algorithm on large xlsx files
  * @param ignoreFirstRows number of rows to ignore
  * @param trimValues if true values will be trimmed from excess whitespace characters
  */
class ExcelWrapper(in: File, useFirstRowAsColumnNames: Boolean = true, rowScanDepth: Int = 500, locale: String = "en-US", datePatternMatchingLevel: Float = 0.9f, isZipBombCheckingEnabled: Boolean = true, ignoreFirstRows: Int = 0, trimValues: Boolean = true) extends Closeable {

  import ExcelWrapper._

  require(in != null)
  require(in.exists(), "File does not exist")
  require(in.canRead, "File can't be read - it might be blocked by another process")
  // Zero is accepted despite the message.
  require(rowScanDepth >= 0, "rowScanDepth have to be positive integer")
  require(ignoreFirstRows >= 0, "ignoreFirstRows have to be positive integer")

  if (!isZipBombCheckingEnabled) {
    // MAX_ENTRY_SIZE is a static field, so this raises the limit for every xlsx opened in the same
    // JVM afterwards, until a wrapper with checking enabled puts the default back.
    val field = classOf[ZipSecureFile].getDeclaredField("MAX_ENTRY_SIZE")
    field.setAccessible(true)
    field.set(null, java.lang.Long.valueOf(java.lang.Long.MAX_VALUE))
  } else if (ZipSecureFile.getMaxEntrySize == java.lang.Long.MAX_VALUE) {
    // POI's default, the highest limit its setter takes.
    ZipSecureFile.setMaxEntrySize(0xFFFFFFFFL)
  }

  def this(in: File, isZipBombCheckingEnabled: Boolean, config: ExcelWrapperConfig) = {
    this(in, config.fieldsInFirstRow, config.rowScanDepth, config.culture, config.requiredPatternMatchingLevel,
      isZipBombCheckingEnabled, config.ignoreFirstRows, config.trimValues)
  }

  /**
    * Returns file location of a Excel file
    *
    * @return file location of a Excel file
    */
  def getFileLocation(): File = {
    in
  }

  /**
    * Creates reader of underlying table(of sheet in excel file)
    *
    * @param query               select query with table name equal to name of sheet or range with sheet name. E.g.: Sheet1 or Sheet1[A2:D5], 'MySheet'[D1:E10,B4,H5]
    * @param patterns            result of call to getTableSchema to exclude double reading and type parsing
    * @param isHeadersStaticRange if true headers range would be fixed, if false headers can be moved
    * @param convertValue        optional function to convert value adhoc
    * @return Reader of provided sheet
    */
  def createDataReader(query: Query, patterns: Seq[TypeEntity] = Nil, isHeadersStaticRange: Boolean = false, convertValue: (ColumnSchema, Option[String]) => Option[String] = (_, a) => a): ConnectorDataReader = {
    // Only the first contiguous area of the range is used, e.g. 'MySheet'[D1:E10,B4] reads D1:E10
    // alone.
    query.getTable match {
      case SheetNameWithRange(sheetName, range) =>
        val cellRef = AreaReference.generateContiguous(null, range)(0).getAllReferencedCells
        val (flatFileReader, _, headers) = createFlatFileReader(sheetName, Some(cellRef), isHeadersStaticRange)
        // createFlatFileReader may shift every cell in cellRef by the same row offset, which
        // leaves this max-min difference unchanged.
        // A static range's first row is its header, so it is not read as data.
        val headerRowsInRange = if (isHeadersStaticRange && useFirstRowAsColumnNames) 1 else 0
        val rowsDiff = cellRef.maxBy(_.getRow).getRow - cellRef.minBy(_.getRow).getRow - ignoreFirstRows - headerRowsInRange
        // Row count is inclusive, e.g. A2:D5 spans rows 1..4, so diff 3 and 4 rows are taken. When
        // ignoreFirstRows eats the whole span, one row is still taken.
        val takeOnlyNRows = if (rowsDiff <= 0) Some(1) else Some(rowsDiff + 1)
        new ExcelReader(flatFileReader, headers, query, takeOnlyNRows, rowScanDepth, patterns, convertValue)
      case _ =>
        val (flatFileReader, _, headers) = createFlatFileReader(query.getTable, None, isHeadersStaticRange)
        new ExcelReader(flatFileReader, headers, query, rowScanDepth = rowScanDepth, patterns = patterns, convertValue = convertValue)
    }
  }

  /**
    * Get underlying table schema
    *
    * @param sheetName           name of sheet or range, if range provided instead of schema name (e.g. 'MySheet'[D1:E10,B4,H5]) range would be part of the table_name field of TableSchema
    * @param isHeadersStaticRange if true headers range would be fixed, if false headers can be moved
    * @return table schema of provided sheet
    */
  def getTableSchema(sheetName: String, isHeadersStaticRange: Boolean = false): Option[(TableSchema, Seq[TypeEntity])] = {
    // Any failure, including a missing sheet or a bad range, becomes None.
    Try(tableSchema(sheetName, isHeadersStaticRange)).toOption
  }

  private def tableSchema(sheetName: String, isHeadersStaticRange: Boolean): (TableSchema, Seq[TypeEntity]) = {
    val (columnSchema, matching) = getColumnSchema(sheetName, isHeadersStaticRange)
    (new TableSchema(
      Constants.worksheet,
      in.getCanonicalPath,
      sheetName,
      TableType.Table,
      columnSchema,
      Optional.empty(),
      Optional.empty()), matching)
  }

  private def getColumnSchema(sheetName: String, isHeadersStaticRange: Boolean): (Seq[ColumnSchema], Seq[TypeEntity]) = {
    val (flatFileReader, cellRef, headers) = sheetName match {
      case SheetNameWithRange(sheet, range) =>
        val cellRef = AreaReference.generateContiguous(null, range)(0).getAllReferencedCells
        createFlatFileReader(sheet, Some(cellRef), isHeadersStaticRange)
      case _ => createFlatFileReader(sheetName, None, isHeadersStaticRange)
    }

    val samplingResult = sampleRows(flatFileReader, headers.map(_.map(_.Name)))

    // Keeps sampled columns from the leftmost to the rightmost referenced column, as indexes into
    // samplingResult. Without a range, all sampled columns are kept.
    val samplingRange: scala.List[Int] = if (samplingResult.nonEmpty) {
      cellRef.map(_.filter(t => samplingResult.exists(_.ordinal == t.getCol)))
        .map(ref => List.range(samplingResult.indexWhere(_.ordinal == ref.minBy(_.getCol).getCol), samplingResult.indexWhere(_.ordinal == ref.maxBy(_.getCol).getCol) + 1))
        .getOrElse(List.range(0, samplingResult.size))
    } else
      Nil

    val columnSchema =
      if (samplingRange.nonEmpty)
        if (useFirstRowAsColumnNames) {
          samplingRange.map { i =>
            val (columnName, _) = mapColumnName(samplingResult(i), headers)
            new ColumnSchema(
              columnName,
              samplingResult(i).ordinal,
              samplingResult(i).sqlDbType,
              Optional.empty(),
              Optional.empty(),
              Optional.empty()
            )
          }
        }
        else {
          samplingRange.map { i =>
            new ColumnSchema(
              CellReference.convertNumToColString(samplingResult(i).ordinal),
              samplingResult(i).ordinal,
              samplingResult(i).sqlDbType,
              Optional.empty(),
              Optional.empty(),
              Optional.empty()
            )
          }
        }
      else {
        // When sampling found no columns, headers become Text columns and empty names are dropped.
        // Without headers, the range's column letters are used, or just "A".
        val columnHeaders = headers.getOrElse {
          cellRef.map { ref =>
            List.range(ref.minBy(_.getCol).getCol, ref.maxBy(_.getCol).getCol + 1).map(i => Header(CellReference.convertNumToColString(i), i))
          }.getOrElse(List(Header(CellReference.convertNumToColString(0), 0)))
        }
        columnHeaders.filter(header => header.Name.nonEmpty).map(x => new ColumnSchema(x.Name, x.Ordinal, SqlDbType.Text, Optional.empty(), Optional.empty(), Optional.empty()))
      }
    // Only timestamp columns are returned as the second element, which createDataReader accepts as
    // patterns.
    val timeStamps = samplingResult.filter(_.sqlDbType == SqlDbType.Timestamp)
    (columnSchema, timeStamps)
  }

  /**
    * Get number of rows in provided sheet
    *
    * @param tableName name of sheet or range. Range should be given in excel notation e.g. Sheet1[A1:B20]
    * @return number of rows in provided sheet
    */
  def getNumberOfRows(tableName: String): Option[Long] = tableName match {
    case SheetNameWithRange(sheetName, range) =>
      // As many rows as createDataReader takes for the range.
      val cellRef = AreaReference.generateContiguous(null, range)(0).getAllReferencedCells
      val rows = cellRef.maxBy(_.getRow).getRow - cellRef.minBy(_.getRow).getRow + 1 - ignoreFirstRows
      Option(createFlatFileReader(sheetName, Some(cellRef))._1.take(math.max(rows, 1)).size)
    case _ => Option(createFlatFileReader(tableName)._1.size)
  }

  /**
    * Get schemas of all tables in excel file
    */
  def getAllTableSchema: List[TableSchema] = {
    val schemaName = in.getCanonicalPath
    def tableSchema(sheetName: String) = {
      new TableSchema(Constants.worksheet, schemaName, sheetName, TableType.Table, Nil, Optional.empty(), Optional.empty())
    }
    // The check is by extension only, in any case, so "book.XLS" goes to the XLS reader.
    if (isXLS(in))
      XLSEventReader.sheetNames(in).map(tableSchema).toList
    else
      XLSXEventReader.sheetNames(in).map(tableSchema).toList
  }

  /**
    * Triggers garbage collection
    */
  override def close(): Unit = {
    // No reader created here is closed by this; it only asks the JVM for a collection.
    System.gc()
  }

  // Opens the sheet once to detect headers and rows to skip, then reopens it with the final options
  private def createFlatFileReader(sheetName: String,
                                   cellRef: Option[Array[CellReference]] = None,
                                   isHeadersStaticRange: Boolean = false) = {
    var rowsToSkipStaticRange = 0
    val flatFileReaderOption =
      FlatFileReaderOptions(
        treatEmptyLineAsComments = !isHeadersStaticRange,
        parseHeader = if (isHeadersStaticRange) false else useFirstRowAsColumnNames,
        trimValues = trimValues,
        useInsight = true,
        columnsTransformation = duplicateColumnsTransformation,
        sheetName = sheetName
      )
    val flatFileReader = FileResourceExcelFlatFileReader(in, flatFileReaderOption)

    def getHeaders = {
      def getHeaderRow(firstRow: Int, count: Int = 1): Option[Vector[String]] = {
        // Grows count by one per call until a row with line number firstRow turns up. Once count
        // passes firstRow, it takes firstRow rows one last time and yields None if none matches.
        if (firstRow < count) {
          Try(flatFileReader.take(firstRow).filter(_.lineNumber.toInt == firstRow).toVector(0).values.toVector).toOption
        } else {
          val row = flatFileReader.take(count)
          val filterRow = Try(row.filter(_.lineNumber.toInt == firstRow).toVector(0).values.toVector).toOption
          if (filterRow.isDefined) {
            // Side effect read by getLineCountToSkip, so getHeaders has to run before it.
            rowsToSkipStaticRange = count - 1
            filterRow
          } else getHeaderRow(firstRow, count + 1)
        }
      }

      val header = if (isHeadersStaticRange) {
        val firstRow = cellRef match {
          // The header line is the 1-based line of the row holding the leftmost referenced cell.
          case Some(ref) => ref.minBy(_.getCol).getRow + 1
          case None => 1
        }
        // Repeated names are numbered as in a parsed header, so each maps to its own column.
        getHeaderRow(firstRow).map(duplicateColumnsTransformation)
      } else None

      // Fallback order: static header row, first row's headers, the reader's headers, and finally
      // a single column named "A".
      header
        .orElse(Try(flatFileReader.headOption.map(_.headers)).toOption.flatten.filter(_.nonEmpty))
        .orElse(Try(flatFileReader.headers.toIndexedSeq).toOption.filter(_.nonEmpty))
        .orElse(Some(IndexedSeq(CellReference.convertNumToColString(0))))
        .map { h =>
          cellRef match {
            case Some(ref) =>
              Range(ref.minBy(_.getCol).getCol, ref.maxBy(_.getCol).getCol + 1)
                .map { i =>
                  // Positions past the parsed headers, or with an empty name, get their column
                  // letter, e.g. index 2 becomes "C".
                  if (h.size > i && h(i).nonEmpty)
                    Header(h(i), i)
                  else Header(CellReference.convertNumToColString(i), i)
                }
            case None => h.zipWithIndex.map { case (name, i) => if (name.nonEmpty) Header(name, i) else Header(CellReference.convertNumToColString(i), i) }
          }
        }
    }

    def getLineCountToSkip = Try {
      cellRef.map { ref =>
        val firstLineNumber = if (isHeadersStaticRange) 0 else flatFileReader.head.lineNumber.toInt
        val linesToSkip = if (isHeadersStaticRange)
          rowsToSkipStaticRange
        else
          // E.g. a range starting at row index 4 (A5) with the first line numbered 2 skips 3
          // lines.
          ref.minBy(_.getRow).getRow - firstLineNumber + 1
        if (linesToSkip > 0) {
          for (i <- ref.indices)
            // Rewrites the caller's cellRef array in place, and the same array is returned to
            // callers.
            ref(i) = new CellReference(ref(i).getRow + firstLineNumber, ref(i).getCol)
          linesToSkip
        } else 0
      }
    }.toOption.flatten.getOrElse(0) + ignoreFirstRows

    val headers = getHeaders
    val skipLines = getLineCountToSkip
    val options =
      FlatFileReaderOptions(
        skipLines = skipLines,
        treatEmptyLineAsComments = true,
        parseHeader = useFirstRowAsColumnNames,
        trimValues = trimValues,
        useInsight = true,
        columnsTransformation = duplicateColumnsTransformation,
        sheetName = sheetName
      )
    // Requests a collection after the probe reader is no longer used; the JVM may ignore the
    // request.
    System.gc()
    (FileResourceExcelFlatFileReader(in, options), cellRef, headers)
  }

  /**
    * deduplicate headers by adding suffix
    */

  private def duplicateColumnsTransformation(headers: IndexedSeq[String]): IndexedSeq[String] = {
    // E.g. ["a","a","b","a"] becomes ["a","a_2","b","a_3"]. Empty names are never suffixed.
    if (headers.distinct.size != headers.size) {
      val headerSuffix: mutable.Map[String, Int] = mutable.Map.empty[String, Int]
      def resolveName(header: String, index: Int) = {
        if (headers.contains(header)) {
          headerSuffix.getOrElse(header, 0) match {
            case c if c == 0 => headerSuffix += header -> 1; header
            case c => headerSuffix += header -> (c + 1); header + s"_${c + 1}"
          }
        } else header
      }

      // groupBy keeps index order inside each group, so suffixes follow column order. The mutable
      // map is only touched here, outside the parallel step.
      val numberedHeaders = headers.zipWithIndex.groupBy(_._1).map { case (colName, columns) =>
        if (colName.nonEmpty && columns.size > 1)
          colName -> columns.map(e => resolveName(e._1, e._2) -> e._2)
        else colName -> columns
      }
      // The parallel step only reads numberedHeaders, and zipWithIndex keeps each name at its
      // original position.
      headers.par.zipWithIndex.map { case (column, index) =>
        numberedHeaders(column).find(_._2 == index).getOrElse((column, index))._1
      }.toIndexedSeq
    } else {
      headers
    }
  }

  private def sampleRows(rows: FileResourceFlatFileReader, headers: Option[IndexedSeq[String]]): Seq[TypeEntity] = {
    TypeSampler.sample(
      SamplerHelper.prepareData(rows, rowScanDepth),
      locale,
      getAllTimePatterns(Locale.forLanguageTag(locale)),
      rowScanDepth,
      headers,
      datePatternMatchingLevel
    )
  }

  private def isXLS(file: File): Boolean = {
    file.getName.toLowerCase.endsWith(s".${Constants.xls}")
  }
}
