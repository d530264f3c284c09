/*
 * Keeps a bounded number of counter-ledger transactions in flight and tallies their outcomes. Once
 * the startup hook signal arrives it schedules a FireTxs message, and each FireTxs tops up the
 * in-flight sends to maxInProgress. Every reply (a commit, nack, temp nack or failed future)
 * lowers the in-flight count and asks for another FireTxs. A repeating Printout logs totals, and
 * the receive timeout compares the local tally with the ledger's own counters.
 */
package sss.openstar.test

import akka.actor.{Actor, ActorContext, ActorLogging, ActorRef, Cancellable, Props, ReceiveTimeout, Status}
import akka.pattern.pipe
import sss.db.{RunSyncOp, SyncRunContext}
import sss.openstar.StartupHooks.HookDone
import sss.openstar.chains.TxWriterActor
import sss.openstar.counterledger._
import sss.openstar.ledger._
import sss.openstar.network.MessageEventBus
import sss.openstar.tools.SendTxSupport._
import sss.openstar.test.MultiIdentityTestTransactionSender._

import scala.concurrent.duration._

object MultiTx {

  def apply(
             counterLedger: CounterLedger,
             counterLedgerId: LedgerId,
             maxInProgress: Int)
           (implicit context: ActorContext,
            sendTx: SendTx,
            events: MessageEventBus,
            runContext: SyncRunContext): ActorRef = {
    context.actorOf(
      Props(
        new MultiTx(
          counterLedger,
          counterLedgerId,
          maxInProgress)),
      "MultiTx")
  }

  case object Printout
}

class MultiTx(
               counterLedger: CounterLedger,
               counterLedgerId: LedgerId,
               maxInProgress: Int)
             (implicit actorContext: ActorContext,
              sendTx: SendTx,
              events: MessageEventBus,
              runContext: SyncRunContext) extends Actor with ActorLogging {

  context.setReceiveTimeout(120 seconds)
  import actorContext.dispatcher

  val printoutTimeout: FiniteDuration =  60 seconds

  val as = actorContext.system
  private var inProgress: Int = 0
  private var totalTxsProcessed: Int = 0
  private var rejectedTxs: Int = 0
  private var schedFire: Option[Cancellable] = None

  override def preStart(): Unit = {
    super.preStart()
    // Nothing is sent until HookDone arrives on the event bus, so sending waits for startup hooks
    // to finish.
    events.subscribe(HookDone.getClass)
  }

  /**
   * Wraps the command's bytes in a SignedTxEntry and tags them with the ledger id and the
   * command's tx id.
   */
  private def createLedgerItem(cmd: CounterLedgerTx): LedgerItem = {
    LedgerItem(counterLedgerId, cmd.txId, SignedTxEntry(cmd.toBytes).toBytes)
  }

  private def createIncrementFailure: LedgerItem =
    createLedgerItem(IncrementFailure())

  private def createFailOnNodes: LedgerItem =
    createLedgerItem(FailOnTheseNodes(Seq()))

  /**
   * Schedules FireTxs if none was ever scheduled, or replaces the pending one when nothing is in
   * flight. schedFire is never set back to None, so later calls while sends are outstanding do
   * nothing.
   */
  private def scheduleFireTxs(delayInSeconds: Int): Unit = {
    schedFire match {
      case None =>
        schedFire = Option(as.scheduler.scheduleOnce(delayInSeconds seconds, self, FireTxs))

      case Some(_) if inProgress <= 0 =>
        schedFire.map(_.cancel())
        schedFire = Option(as.scheduler.scheduleOnce(delayInSeconds seconds, self, FireTxs))

      case _ =>

    }
  }

  override def receive: Receive = {

    case HookDone =>
      log.info("Starting!")
      scheduleFireTxs(1)
      as.scheduler.scheduleOnce(printoutTimeout, self, Printout)

    case Status.Failure(e) =>
      log.debug(s"Failed, retry, $e")
      inProgress -= 1
      scheduleFireTxs(2)

    case nack: TxWriterActor.InternalNack =>
      log.warning(s"Rejected tx $nack")
      rejectedTxs += 1
      inProgress -= 1
      scheduleFireTxs(2)

    case n: TxWriterActor.InternalTempNack =>
      log.debug(s"TEMP NACK")
      inProgress -= 1
      scheduleFireTxs(2)

    case c: TxWriterActor.InternalCommit =>
      log.debug(s"Got commit: $c, going again")
      inProgress -= 1
      totalTxsProcessed += 1
      scheduleFireTxs(0)

    // Reads both ledger counters synchronously on the actor's thread, then turns the timeout off
    // so this report runs once.
    case ReceiveTimeout =>
      //check ledger independently
      val counter = counterLedger.successCounter.runSyncAndGet
      val failures = counterLedger.failureCounter.runSyncAndGet

      log.info(s"totalProcessed = $totalTxsProcessed counter = $counter failures = $failures")
      context.setReceiveTimeout(Duration.Inf)

    // For example, with maxInProgress 5 and inProgress 2, three sends go out and inProgress
    // becomes 5. Each result is piped back to self, and a failed future arrives as Status.Failure.
    case FireTxs if (inProgress < maxInProgress) =>
      log.debug("FireTxs!")
      (0 until maxInProgress - inProgress) foreach { _ =>
        inProgress += 1
        sendTx(createFailOnNodes)
          .whenAvailableLocally
          .map(_.commitTxResult.internalCommit)
          .pipeTo(self)
      }

    // The pool is full, so this asks for a check in 10 seconds, subject to scheduleFireTxs' rules.
    case FireTxs =>
      log.debug("FireTxs ")
      if (inProgress % 10 == 0)
        log.debug(s"$inProgress in progress, wait x seconds.... (total $totalTxsProcessed)")
      scheduleFireTxs(10)

    // Reschedules itself, so totals are logged every 60 seconds for the actor's lifetime.
    case Printout =>
      log.info(s"Printout total=$totalTxsProcessed and rejected=$rejectedTxs")
      as.scheduler.scheduleOnce(printoutTimeout, self, Printout)
  }
}
