/*
 * Forwards consumed UTXO notices from the message event bus to a UtxoMonitor, together with the
 * block height at which they were consumed. The actor subscribes to UtxoChanges in preStart and
 * resends each consumed entry to itself as a (height, change) pair. An hourly Prune message asks
 * the monitor to prune, and postStop cancels that schedule.
 */
package sss.openstar.message

import akka.actor.Actor
import akka.actor.ActorContext
import akka.actor.ActorLogging
import akka.actor.ActorRef
import akka.actor.Props
import sss.db.Db
import sss.openstar.balanceledger.{ConsumedUtxoChange, UtxoChanges}
import sss.openstar.network.MessageEventBus

import scala.concurrent.duration._
import scala.language.postfixOps

object UtxoMonitorActor {
  private case object Prune

  def apply(utxoMonitor: UtxoMonitor)
           (implicit context: ActorContext, db: Db, events:MessageEventBus): ActorRef = context.actorOf(props(utxoMonitor))

  /**
   * Constructor arguments are matched by position, so utxoMonitor, db and events must keep the
   * constructor's order.
   */
  def props(utxoMonitor: UtxoMonitor)(implicit db: Db, events:MessageEventBus): Props = Props(classOf[UtxoMonitorActor], utxoMonitor, db, events)

}

class UtxoMonitorActor(implicit val utxoMonitor: UtxoMonitor, db: Db, events:MessageEventBus) extends
  Actor with
  ActorLogging {

  import UtxoMonitorActor._

  override def preStart(): Unit = {
    super.preStart()
    events.subscribe(classOf[UtxoChanges])
  }

  // Prune the monitor every hour
  private val cancellable =
    // The first Prune arrives one hour after the actor starts, not at startup.
    context.system.scheduler.scheduleAtFixedRate(1 hour, 1 hour, self, Prune)(context.dispatcher, self)

  override def postStop(): Unit = cancellable.cancel()

  override def receive: Receive = {
    case UtxoChanges(atHeight, consumed, _) =>
      // Each consumed change is handled as its own message
      consumed.collect { case a: ConsumedUtxoChange => a }
          .foreach(c => self ! (atHeight, c))

    // Matches only the (height, change) pairs that this actor sends to itself; failures from
    // markConsumed are logged and the pair is not retried.
    case (atHeight: Long, c@ConsumedUtxoChange(index, txId)) =>
        utxoMonitor.markConsumed(index, atHeight) recover { case t =>
          log.error(t, "Failed to mark index consumed")
        }

    case Prune =>
      utxoMonitor.prune()

  }
}
