package sss.openstar.util

import sss.openstar.Currency

import scala.util.Try

/** An amount of currency C; arithmetic fails on overflow or a negative result. */
trait Amount {
  type C <: Currency

  def value: Long

  def newAmount(value: Long): Amount

  private def checked(v: => Long): Try[Amount] = Try {
    val result = v
    require(result >= 0, s"Amount cannot be negative ($result)")
    newAmount(result)
  }

  def +(other: Long): Try[Amount] = checked(Math.addExact(value, other))

  def *(n: Long): Try[Amount] = checked(Math.multiplyExact(value, n))
}
