/*
 * Classifies one string sample into a SQL column type by chaining partial-function rules, each
 * testing whether the string parses under a locale's conventions. The rules are joined with
 * orElse, so the first rule whose guard succeeds decides the type. stringRule matches anything, so
 * guessType is defined for every input. Decimal detection relies on localeFormat throwing, which
 * decimalRule's Try turns into a non-match.
 */
package com.ralvaza.common.typesampler.util

import java.math.{BigDecimal => JBigDecimal}
import java.text.{DateFormat, DecimalFormat, NumberFormat, ParseException, ParsePosition}

import com.ralvaza.connectors.SqlDbType
import org.apache.commons.lang3.time.DateUtils

import scala.util.Try

object TypeUtil {

  /**
   * The pair holds the raw sample and the locale info whose locale and date patterns the parsing
   * rules use.
   */
  type Rule = PartialFunction[(String, LocaleInfo), SqlDbType]

  // Rules are tried in this order; the first one that matches decides the type.
  def guessType: Rule = List(
    emptyRule,
    intRule,
    longRule,
    decimalRule,
    dateLocalePatternRule,
    datePatternRule,
    stringRule
  ).reduceLeft[Rule](_ orElse _)

  private val emptyRule: Rule = {
    case (value, _) if value.isEmpty =>
      SqlDbType.Empty
  }

  private val intRule: Rule = {
    case (value, _) if Try(value.toInt).isSuccess =>
      SqlDbType.Int
  }

  /**
   * Since intRule runs first, this yields BigInt only beyond Int range, e.g. "3000000000".
   */
  private val longRule: Rule = {
    case (value, _) if Try(value.toLong).isSuccess =>
      SqlDbType.BigInt
  }

  private val dateLocalePatternRule: Rule = {
    case (value, localeInfo) if Try(
          DateUtils.parseDateStrictly(value, localeInfo.locale, localeInfo.datePatterns: _*)
        ).isSuccess =>
      SqlDbType.Timestamp
  }

  /**
   * Fallback that tries the same patterns without the sample's locale.
   */
  private val datePatternRule: Rule = {
    case (value, localeInfo) if Try(
          DateUtils.parseDateStrictly(value, localeInfo.datePatterns: _*)
        ).isSuccess =>
      SqlDbType.Timestamp
  }

  private val decimalRule: Rule = {
    case (value, localeInfo) if Try(localeFormat(value, localeInfo)).isSuccess =>
      SqlDbType.Decimal
  }

  private val stringRule: Rule = { case (_, _) => SqlDbType.VarChar }

  // Parses the whole value as a locale number; only values holding the locale's decimal separator are accepted.
  private def localeFormat(value: String, localeInfo: LocaleInfo): JBigDecimal = {
    // If the locale's format is not a DecimalFormat, this cast throws and the value is simply not
    // a decimal.
    val numberFormat = NumberFormat.getInstance(localeInfo.locale).asInstanceOf[DecimalFormat]
    numberFormat.setParseBigDecimal(true)
    val parsePosition = new ParsePosition(0)
    val parsed = numberFormat.parse(value, parsePosition)
    // A partial parse fails here: "12.5abc" stops at index 4, not 7.
    if (parsePosition.getIndex != value.length) {
      throw new ParseException("Invalid input", parsePosition.getIndex)
    }
    val decimalSymbol = numberFormat.getDecimalFormatSymbols.getDecimalSeparator
    val groupSymbol = numberFormat.getDecimalFormatSymbols.getGroupingSeparator
    // With '.' as the decimal separator, "1,000" parses but is rejected, while "1,000.5" becomes
    // Decimal.
    if (value.contains(decimalSymbol)) {
      parsed.asInstanceOf[java.math.BigDecimal]
    } else {
      throw new ParseException(
        "Invalid input",
        if (value.contains(groupSymbol)) value.indexOf(groupSymbol) else parsePosition.getIndex)
    }
  }

  /**
   * The four java.text date styles, listed from longest to shortest.
   */
  val dateFormatStyles = List(DateFormat.FULL, DateFormat.LONG, DateFormat.MEDIUM, DateFormat.SHORT)
}
