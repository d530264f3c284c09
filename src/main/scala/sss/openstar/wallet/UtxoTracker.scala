package sss.openstar.wallet

import akka.actor.{Actor, Props}
import sss.openstar.balanceledger.UtxoChanges
import sss.openstar.ledger.LedgerId
import sss.openstar.util.Amount
import sss.openstar.{BusEvent, Currency}

object UtxoTracker {
  /** Start tracking this wallet's balance, which is now `balance`. */
  case class TrackWallet(wallet: Wallet[_ <: Currency], balance: Amount) extends BusEvent
  case class NewBalance(ledgerId: LedgerId, walletOwner: String, balance: Amount) extends BusEvent

  def props(publish: BusEvent => Unit): Props = Props(new UtxoTracker(publish))
}

/** Give it TrackWallet and UtxoChanges (subscribe it to both); it publishes NewBalance when a tracked balance changes. */
class UtxoTracker(publish: BusEvent => Unit) extends Actor {
  import UtxoTracker._

  private var tracked = Map[(LedgerId, String), (Wallet[_ <: Currency], Long)]()

  override def receive: Receive = {
    case TrackWallet(w, bal) => tracked += (w.ledgerId, w.walletOwner) -> (w, bal.value)

    case UtxoChanges(_, _, ledgerId) =>
      for {
        (key @ (id, owner), (w, last)) <- tracked if id == ledgerId
        bal <- w.balance().toOption if bal.value != last
      } {
        tracked += key -> (w, bal.value)
        publish(NewBalance(id, owner, bal))
      }
  }
}
