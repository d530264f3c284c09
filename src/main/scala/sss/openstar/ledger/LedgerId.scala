/*
 * A ledger's identifier, a single byte carried by each LedgerItem.
 */
package sss.openstar.ledger

case class LedgerId(id: Byte)
