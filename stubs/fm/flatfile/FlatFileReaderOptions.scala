// Stand-in for Frugal Mechanic's fm-flatfile, which Maven Central does not serve: the reader options
// that ExcelWrapper builds. The readers in com.ralvaza.common.excelwrapper.parser apply them.
package fm.flatfile

case class FlatFileReaderOptions(skipLines: Int = 0,
                                 treatEmptyLineAsComments: Boolean,
                                 parseHeader: Boolean,
                                 trimValues: Boolean,
                                 useInsight: Boolean,
                                 columnsTransformation: IndexedSeq[String] => IndexedSeq[String],
                                 sheetName: String)
