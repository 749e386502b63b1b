package com.ralvaza.common.excelwrapper.parser.xls

import java.io.File

import fm.flatfile.{FlatFileParsedRow, FlatFileReaderOptions}
import fm.lazyseq.LazySeq

import scala.util.Try

/**
 * An enumerator for the rows of an xls file
  *
  * @param file - an xls file
 * @param options - reader options
 */
final class FileResourceXLSStreamReaderImpl(file: File,  options: FlatFileReaderOptions)
  extends LazySeq[Try[FlatFileParsedRow]] {

  /**
   * Apply a function to all elements of the sequence.
   *
   * @param f the function applied to each row.
   * @tparam U the result type of f.
   */
  override def foreach[U](f: (Try[FlatFileParsedRow]) => U): Unit = {
    // A new processor is built on every call, so each traversal of this sequence makes its own
    // independent pass over the file.
    val processor = new FileResourceXLSStreamProcessor(file, options, f)
    try processor.process() finally processor.close()
  }
}
