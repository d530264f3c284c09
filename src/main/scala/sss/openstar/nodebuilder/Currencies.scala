/*
 * Currency marker types, with singleton values for the two currencies the node's ledgers select
 * by.
 */
package sss.openstar.nodebuilder

import sss.openstar.Currency

object Currencies {
  trait Ada extends Currency
  trait Starz extends Currency
  object Starz extends Starz
  trait TestStarz extends Currency
  object TestStarz extends TestStarz
}
