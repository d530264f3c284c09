package sss.openstar.ledger

import sss.db.FutureTx
import sss.openstar.BusEvent

/** Refuses a tx; the message is the reason sent back in the nack. */
case class LedgerException(msg: String) extends Exception(msg)

/**
 * A ledger checks and applies one item inside the chain's database transaction at `blockHeight`.
 * Refuse by failing (e.g. `throw LedgerException(reason)` inside the FutureTx); the whole block tx
 * then rolls back. The events returned are published after the commit.
 */
trait Ledger {
  def apply(item: LedgerItem, blockHeight: Long): FutureTx[Seq[BusEvent]]
}

object Ledger {
  def refuse(msg: String): Nothing = throw LedgerException(msg)
}
