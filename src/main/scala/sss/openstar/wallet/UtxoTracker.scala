package sss.openstar.wallet

import akka.actor.{Actor, Props}
import sss.openstar.balanceledger.UtxoChanges
import sss.openstar.ledger.LedgerId
import sss.openstar.network.MessageEventBus
import sss.openstar.util.Amount
import sss.openstar.{BusEvent, Currency}

object UtxoTracker {
  /** Start tracking this wallet's balance, which is now `balance`. */
  case class TrackWallet(wallet: Wallet[_ <: Currency], balance: Amount) extends BusEvent
  case class NewBalance(ledgerId: LedgerId, walletOwner: String, balance: Amount) extends BusEvent

  def props(implicit events: MessageEventBus): Props = Props(new UtxoTracker)
}

/** Publishes NewBalance when a tracked wallet's balance changes after a tx on its ledger. */
class UtxoTracker(implicit events: MessageEventBus) extends Actor {
  import UtxoTracker._

  private var tracked = Map[(LedgerId, String), (Wallet[_ <: Currency], Long)]()

  override def preStart(): Unit = {
    events.subscribe(classOf[TrackWallet])
    events.subscribe(classOf[UtxoChanges])
  }

  override def receive: Receive = {
    case TrackWallet(w, bal) => tracked += (w.ledgerId, w.walletOwner) -> (w, bal.value)

    case UtxoChanges(_, _, ledgerId) =>
      for {
        (key @ (id, owner), (w, last)) <- tracked if id == ledgerId
        bal <- w.balance().toOption if bal.value != last
      } {
        tracked += key -> (w, bal.value)
        events.publish(NewBalance(id, owner, bal))
      }
  }
}
