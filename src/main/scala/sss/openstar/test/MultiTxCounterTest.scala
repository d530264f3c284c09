/*
 * Runs a load test against a counter ledger. After the startup hook arrives, the actor keeps up to
 * maxInProgress counter transactions in flight and pipes each send's outcome back to itself.
 * Commits, temporary nacks and send failures free a slot and lead to more sends. Rejections
 * instead send a failure-increment transaction. When the commit or rejection limit is passed, or
 * nothing arrives within the receive timeout, it reads both ledger counters and passes them to the
 * assertion callback.
 */
package sss.openstar.test

import akka.actor._
import akka.pattern.pipe
import sss.db._
import sss.openstar.StartupHooks.HookDone
import sss.openstar.chains.TxWriterActor.{InternalCommit, InternalNack, InternalTempNack}
import sss.openstar.counterledger._
import sss.openstar.ledger._
import sss.openstar.network.MessageEventBus
import sss.openstar.test.MultiIdentityTestTransactionSender.FireTxs
import sss.openstar.tools.SendTxSupport.SendTx

import scala.concurrent.duration._

/**
 * A None limit disables that check, because the limit tests use fold(false).
 */
case class TestCaseConfig(assertCallback: AssertionContext => Unit,
                          chaosNodes: Seq[String],
                          probabilityOfTxFailingOnNode: Double = 0.0,
                          failingProcessingNodes: Seq[String] = Seq(),
                          maxTotalTxs:  Option[Int] = Some(5000),
                          maxRejectedTxs: Option[Int] = Some(500)
                         )

case class AssertionContext(totalProcessed: Long, counter: Long, failures: Long, as: ActorSystem)
case class Printout()
object MultiTxCounterTest {

  def apply(counterLedger: CounterLedger,
            counterLedgerId: LedgerId,
            maxInProgress: Int,
            testCaseConfig: TestCaseConfig,
           )(implicit context: ActorContext,
             sendTx: SendTx,
             events: MessageEventBus,
             runContext: SyncRunContext) = {

    context.actorOf(Props(new MultiTxCounterTest(counterLedger,
      counterLedgerId,
      maxInProgress,
      testCaseConfig)), "MultiTx")

  }

}

class MultiTxCounterTest(counterLedger: CounterLedger,
                         counterLedgerId: LedgerId,
                         maxInProgress: Int,
                         testCaseConfig: TestCaseConfig
                        )(implicit actorContext: ActorContext,
                          sendTx: SendTx,
                          events: MessageEventBus,
                          runContext: SyncRunContext) extends Actor with ActorLogging {

  import testCaseConfig._
  /**
   * Counts sends whose result has not yet come back; the FireTxs cases use it to cap concurrency
   * at maxInProgress.
   */
  private var inProgress = 0
  private var totalTxsProcessed = 0
  private var rejectedTxs = 0

  // If no message arrives for 120 seconds, Akka delivers ReceiveTimeout, which runs the assertions
  // even if no limit was reached.
  context.setReceiveTimeout(
    120 seconds
  )

  val processingFinishedTimeout = 30 seconds
  val printoutTimeout = 60 seconds

  val as = actorContext.system
  import actorContext.dispatcher

  override def preStart(): Unit = {
    super.preStart()
    events.subscribe(HookDone.getClass)
  }

  private def createLedgerItem(cmd: CounterLedgerTx): LedgerItem = {
    LedgerItem(counterLedgerId, cmd.txId, SignedTxEntry(cmd.toBytes).toBytes)
  }

  private def createIncrementFailure: LedgerItem = createLedgerItem(IncrementFailure())
  private def createFailOnNodes: LedgerItem = createLedgerItem(FailOnTheseNodes(Seq()))

  private lazy val failsOnNodeId = CoinToss(probabilityOfTxFailingOnNode)

  private var schedFire: Option[Cancellable] = None
  /**
   * Schedules FireTxs only when none is pending, so repeated failures or nacks queue one delayed
   * batch, not many; the FireTxs cases reset schedFire.
   */
  private def scheduleFireTxs(delayInSeconds: Int) = {
    schedFire = if(schedFire == None) {
      Option(as.scheduler.scheduleOnce(delayInSeconds seconds, self, FireTxs))
    } else schedFire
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

    case n: InternalNack =>
      log.warning(s"Rejected tx $n")
      rejectedTxs += 1
      // With Some(500), the 501st rejection schedules the final assertion; with None it never
      // does.
      if(testCaseConfig.maxRejectedTxs.fold(false)(_ < rejectedTxs))  {
        as.scheduler.scheduleOnce(processingFinishedTimeout, self, ReceiveTimeout)
      } else {
        // The result is piped back like a normal send, so its commit is handled by the
        // InternalCommit case.
        sendTx(createIncrementFailure).whenAvailableLocally.map(_.commitTxResult.internalCommit) pipeTo self
      }

    case ReceiveTimeout =>
      // Both counters are read synchronously on the actor's thread through the implicit
      // SyncRunContext.
      val counter = counterLedger.successCounter.runSyncAndGet
      val failures = counterLedger.failureCounter.runSyncAndGet
      log.info(s"totalProcessed = $totalTxsProcessed counter = $counter failures = $failures")
      testCaseConfig.assertCallback(AssertionContext(totalTxsProcessed, counter, failures, as))

    case c: InternalCommit =>
      log.debug(s"Got commit: $c, going again")
      inProgress -= 1
      totalTxsProcessed += 1
      // With Some(5000), the 5001st commit schedules the assertion after 30 seconds; earlier
      // commits refill the window straight away.
      if(testCaseConfig.maxTotalTxs.fold(false)(_ < totalTxsProcessed))  {
        as.scheduler.scheduleOnce(processingFinishedTimeout, self, ReceiveTimeout)
      } else {
        self ! FireTxs
      }

    case t: InternalTempNack =>
      log.debug(s"TEMP NACK")
      inProgress -= 1
      // Logs only when the in-flight count is a multiple of 20.
      if(inProgress % 20 == 0)
        log.debug(s"${t.toString} TxResult $t rescheule")

      scheduleFireTxs(2)

    // Tops the window up to the maximum: with maxInProgress 10 and 3 in flight, seven transactions
    // are sent.
    case FireTxs if inProgress < maxInProgress =>
      log.debug(s"FireTxs!")
      schedFire = None
      (0 until (maxInProgress - inProgress)) foreach {x =>
        inProgress += 1
        sendTx(createFailOnNodes).whenAvailableLocally.map(_.commitTxResult.internalCommit) pipeTo self
      }

    // The window is full, so any pending schedule is cancelled and one new check is set for a
    // second later.
    case FireTxs =>
      log.debug(s"FireTxs ")
      schedFire.map(_.cancel())
      schedFire = None
      if((inProgress % 2) == 0)
        log.debug(s"$inProgress in progress, wait a few.... (total $totalTxsProcessed)")
      scheduleFireTxs(1)

    case Printout =>
      log.info(s"Printout total=${totalTxsProcessed} and rejected=$rejectedTxs")
      // Rescheduling itself gives a progress line every 60 seconds for the actor's lifetime.
      as.scheduler.scheduleOnce(printoutTimeout, self, Printout)

  }
}
