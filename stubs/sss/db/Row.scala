// Stand-in for the outside library sss.db: one result row; column names match case-insensitively.
package sss.db

import scala.collection.immutable.TreeMap

/**
 * Holds a row's column values; typed getters cast the raw value, and an absent column throws
 * NoSuchElementException.
 */
class Row private[db] (private[db] val values: TreeMap[String, Any]) {

  def apply(col: String): Any = values.getOrElse(col, throw new NoSuchElementException(s"No column $col in $this"))

  def id: Long = long("id")
  def string(col: String): String = apply(col).asInstanceOf[String]
  def long(col: String): Long = apply(col).asInstanceOf[Number].longValue
  def longOpt(col: String): Option[Long] = Option(apply(col).asInstanceOf[Number]).map(_.longValue)
  def int(col: String): Int = apply(col).asInstanceOf[Number].intValue
  def arrayByte(col: String): Array[Byte] = apply(col).asInstanceOf[Array[Byte]]
  def arrayByteOpt(col: String): Option[Array[Byte]] = Option(arrayByte(col))
  def bigDecimalOpt(col: String): Option[java.math.BigDecimal] =
    Option(apply(col).asInstanceOf[Number]).map(n => new java.math.BigDecimal(n.toString))

  override def toString: String = values.map {
    case (k, v: Array[Byte]) => s"$k=${v.map("%02x".format(_)).mkString}"
    case (k, v) => s"$k=$v"
  }.mkString("Row(", ", ", ")")
}
