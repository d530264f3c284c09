/*
 * Declares the one-byte message key named TestBalanceLedger.
 */
package sss.openstar

object MessageKeys {
  val TestBalanceLedger: Byte = 20
}
