/*
 * Builds an Amount of currency C from a raw Long value.
 */
package sss.openstar.util

import sss.openstar.Currency

trait AmountBuilder[C <: Currency] {
  def apply(value: Long): Amount
}
