/*
 * Declares one extra message key byte, PaywallEnvelope, alongside MessageKeys.
 */
package sss.openstar

object ExtraMessageKeys {
  val PaywallEnvelope: Byte = 120
}
