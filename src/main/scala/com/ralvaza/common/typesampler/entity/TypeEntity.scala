package com.ralvaza.common.typesampler.entity

import com.ralvaza.connectors.SqlDbType

/**
 * A column's guessed type; pattern is the date pattern of a Timestamp column and empty otherwise.
 */
sealed trait TypeEntity {
  def sqlDbType: SqlDbType
  def ordinal: Int
  def pattern: String
}

case class SimpleEntity(sqlDbType: SqlDbType, ordinal: Int) extends TypeEntity {
  val pattern: String = ""
}

case class DateTimeEntity(pattern: String, ordinal: Int) extends TypeEntity {
  val sqlDbType: SqlDbType = SqlDbType.Timestamp
}
