/*
 * Drives a load test that sends payments between test users' wallets, each from a random sender to
 * a different random recipient. Wallets of users already in the directory are loaded at
 * construction. A child ClaimUsersActor is started, and each Claimed identity is either funded by
 * a FundWithTestCoinbase child or, if it already has a balance, sent to itself as Funded. Funded
 * wallets join the sending pool five seconds later. FireTxs rounds keep at most maxInProgress
 * payments open until maxTotalTxs have succeeded; each result arriving back frees a slot and
 * starts another round or schedules one.
 */
package sss.openstar.test

import akka.actor.{Actor, ActorContext, ActorLogging, ActorRef, Cancellable, Props, ReceiveTimeout, Status}
import akka.pattern.pipe
import sss.ancillary.FutureOps.AwaitResult
import sss.openstar.account.{NodeIdTag, NodeIdentity, NodeIdentityManager}
import sss.openstar.chains.TxWriterActor
import sss.openstar.common.users.UserDirectory
import sss.openstar.contract.FindPublicKeyAccOpt
import sss.openstar.ledger.LedgerId
import sss.openstar.network.MessageEventBus
import sss.openstar.tools.SendTxSupport.SendTx
import sss.openstar.wallet.UtxoTracker.TrackWallet
import sss.openstar.wallet.Wallet.Payment
import sss.openstar.wallet.UnlockedWallet
import sss.openstar.Currency

import java.util.concurrent.atomic.{AtomicInteger, AtomicLong}
import scala.concurrent.duration._
import scala.language.postfixOps
import scala.util.{Failure, Random, Success, Try}

object MultiIdentityTestTransactionSenderInternalClaim {
  case object Register
  case class Claimed(newId: NodeIdentity)

  /**
   * newId is compared with wallet owners, so it must be the identity id used as walletOwner.
   */
  case class Funded(newId: String, amount: Long)

  /**
   * The child gets a fixed name, so a second call on the same context fails, as Akka rejects
   * duplicate child names.
   */
  def apply[C <: Currency](nodeIdentityManager: NodeIdentityManager,
                           accountOpt: FindPublicKeyAccOpt,
                           users: UserDirectory,
                           numUsers: Int,
                           initialAmount: Long,
                           testBalanceLedgerId: LedgerId,
                           buildUnlockedWallet: NodeIdentity => UnlockedWallet[C],
                           maxInProgress: Int,
                           maxTotalTxs: Int,
                           toIdentityLedgerOwner: NodeIdentity => Option[NodeIdentity],
                           hostingNodeIdentity: NodeIdentity)(
      implicit context: ActorContext,
      sendTx: SendTx,
      messageEventBus: MessageEventBus): ActorRef = {

    context.actorOf(Props(new MultiIdentityTestTransactionSenderInternalClaim[C](
      nodeIdentityManager,
      accountOpt,
      users,
      numUsers,
      initialAmount,
      testBalanceLedgerId,
      buildUnlockedWallet,
      maxInProgress,
      maxTotalTxs,
      toIdentityLedgerOwner,
      hostingNodeIdentity)), "MultiIdentityTestTransactionSenderInternalClaim")
  }

}

class MultiIdentityTestTransactionSenderInternalClaim[C <: Currency](
    nodeIdentityManager: NodeIdentityManager,
    accountOpt: FindPublicKeyAccOpt,
    users: UserDirectory,
    numUsers: Int,
    initialAmount: Long,
    testBalanceLedgerId: LedgerId,
    buildUnlockedWallet: NodeIdentity => UnlockedWallet[C],
    maxInProgress: Int,
    maxTotalTxs: Int,
    toIdentityLedgerOwner: NodeIdentity => Option[NodeIdentity],
    hostingNodeIdentity: NodeIdentity)(
    implicit sendTx: SendTx,
    messageEventBus: MessageEventBus) extends Actor with ActorLogging {

  import context.dispatcher

  case class AddWallet(wallet: UnlockedWallet[C])

  /**
   * The same password opens every identity: at construction, in Funded, and in the claim child.
   */
  private val defaultPassword = "Password10!"

  // After 120 seconds with no message at all, ReceiveTimeout logs the balances; any incoming
  // message restarts the wait.
  context.setReceiveTimeout(120 seconds)

  /**
   * Blocks the actor's construction with one await per listed user.
   */
  private var testUsersWallets: Seq[UnlockedWallet[C]] = users.listUsers().map{ userId =>
    val ni = nodeIdentityManager(userId, NodeIdTag.defaultTag, defaultPassword).await()
    buildUnlockedWallet(ni)
  }

  /**
   * Holds the pending scheduled FireTxs, if any, so that only one is queued at a time.
   */
  private var schedFire: Option[Cancellable] = None
  private var inProgress: Int = 0
  // Counted from the payments' future callbacks, off the actor's thread
  private val totalTxsProcessed = new AtomicInteger(0)
  private val totalTimeProcessing = new AtomicLong(0)

  context.actorOf(
    Props(new ClaimUsersActor(numUsers,
      users,
      defaultPassword,
      nodeIdentityManager,
      accountOpt,
      toIdentityLedgerOwner,
      hostingNodeIdentity)),
    "ClaimUsersActor")

  scheduleFireTxs(1)

  /**
   * Keeps an already pending schedule instead of adding a second; FireTxs handlers clear schedFire
   * before calling this.
   */
  private def scheduleFireTxs(delayInSeconds: Int): Unit = {
    schedFire = schedFire match {
      case None => Option(context.system.scheduler.scheduleOnce(delayInSeconds seconds, self, MultiIdentityTestTransactionSender.FireTxs))
      case s => s
    }
  }

  /**
   * Redraws until the owner is not excluded, so it needs a wallet with another owner; the FireTxs
   * guard requires more than one wallet.
   */
  private def randomWallet(notIn: String*): UnlockedWallet[C] = {
    val candidate = randomWallet()
    if(notIn.contains(candidate.w.walletOwner)) randomWallet(notIn:_*)
    else candidate
  }
  private def randomWallet(): UnlockedWallet[C] = testUsersWallets(Random.nextInt(testUsersWallets.size))

  /**
   * Mean milliseconds per successful payment, e.g. 5000 ms over 50 payments gives 100.0; gives 0.0
   * before any success.
   */
  private def calculateLatency(): Double = {
    val time = totalTimeProcessing.get()
    val totalTxs = totalTxsProcessed.get()
    if (time > 0 && totalTxs > 0)
      time.toDouble/totalTxs
    else
      0.0d
  }

  override def receive: Receive = {

    // Reaches here when a piped payment future fails; its slot is released and a round is retried
    // after two seconds.
    case Status.Failure(t) =>
      log.warning(s"Failed, retry, ${t.toString}")
      inProgress -= 1
      scheduleFireTxs(2)

    case ReceiveTimeout =>
      log.info("All quiet, print out wallet balances")
      var balances = 0L
      testUsersWallets.foreach{ w =>
        balances += w.w.balance().get.value
        log.info(s"${w.w.walletOwner} balance ${w.w.balance()}")

      }
      log.info(s"Total balances $balances")
      val lat = calculateLatency()
      log.info(s"Latency $lat, total ${totalTxsProcessed.get()}")

    case s: TxWriterActor.InternalCommit =>
      log.info(s"Got commit: $s, going again")
      inProgress -= 1
      self ! MultiIdentityTestTransactionSender.FireTxs

    // An ack keeps the slot open until a later result for the payment arrives.
    case _: TxWriterActor.InternalAck =>

    case s: TxWriterActor.InternalTempNack =>
      inProgress -= 1
      // Logs only when the in-flight count is a multiple of 20, to limit output.
      if(inProgress%20 == 0) log.info(s"${s.toString} TxResult $s rescheule")
      scheduleFireTxs(2)

    case _ : TxWriterActor.InternalTxResult =>
      inProgress -= 1
      self ! MultiIdentityTestTransactionSender.FireTxs

    // Fills every free slot in one round; with slots at 3 of 5 in use, two payments are tried.
    case MultiIdentityTestTransactionSender.FireTxs if inProgress < maxInProgress && totalTxsProcessed.get() < maxTotalTxs && testUsersWallets.size > 1 =>

      schedFire = None
      var fired = false
      (0 until maxInProgress - inProgress) foreach { _ =>

        val wallet = randomWallet()
        val wallet2 = randomWallet(wallet.w.walletOwner)
        // balance() is read with get, so a failed read throws out of the handler.
        val bal = wallet.w.balance().get.value
        log.info(s"User: ${wallet.w.walletOwner} -> balance: $bal ${wallet.w.ledgerId} ${wallet.w.clientBalanceTotal}")
        if (bal > 0) {
          Try(wallet.payAsync(Payment(wallet2.w.walletOwner, 1, 5))) match {
            case Success(f) =>
              inProgress += 1
              val now = System.currentTimeMillis()
              // Counts and times only successful futures; failures reach the Status.Failure case
              // through pipeTo instead.
              f andThen { case Success(_) =>
                totalTxsProcessed.incrementAndGet()
                totalTimeProcessing.addAndGet(System.currentTimeMillis() - now)
              }
              f pipeTo self
            case Failure(e) =>
              log.debug(e.toString)
              log.info("Problem, try again")
              // Limits a round to one reschedule request, however many slots fail.
              if (!fired) {
                fired = true
                scheduleFireTxs(1)
              }
          }
        } else {
          if (!fired) {
            fired = true
            scheduleFireTxs(1)
          }
        }
      }

    // Reached when the slots are full or there are fewer than two wallets; once maxTotalTxs
    // succeed, neither FireTxs case matches and sending stops.
    case MultiIdentityTestTransactionSender.FireTxs if totalTxsProcessed.get() < maxTotalTxs =>
      schedFire.map(_.cancel())
      schedFire = None
      if(inProgress%2 == 0) log.info(s"$inProgress in progress, wait a few.... (total ${totalTxsProcessed.get()}) average latency = ${calculateLatency()} ms")
      scheduleFireTxs(1)

    case MultiIdentityTestTransactionSenderInternalClaim.Claimed(newNodeIdentity) =>

      val wallet = buildUnlockedWallet(newNodeIdentity).w
      // balance() is a Try here, so both branches run at once on the actor's thread.
      wallet.balance() map { amount =>
        if(amount.value > 0) {
          self ! MultiIdentityTestTransactionSenderInternalClaim.Funded(newNodeIdentity.id, amount.value)
        } else {
          // A zero balance starts a funding child for the new identity.
          context.actorOf(Props(new FundWithTestCoinbase(newNodeIdentity.id,
            initialAmount,
            testBalanceLedgerId)))
        }
      } recover {
        case t: Throwable =>
          log.warning(s"Failed to build wallet for ${newNodeIdentity.id} {}", t)
      }

    case AddWallet(wallet) =>
      testUsersWallets = testUsersWallets :+ wallet
      if(testUsersWallets.size % 5000 == 0)
        log.info(s"TEST USERS NOW ${testUsersWallets.size}")

    // Skips owners already in the pool; otherwise it reloads the identity and publishes
    // TrackWallet with the funded amount. The blocking load runs inside Try so that a failure only
    // logs.
    case MultiIdentityTestTransactionSenderInternalClaim.Funded(newId, amount)  =>
      Try {
        if (testUsersWallets.exists(_.w.walletOwner == newId)) {
          log.warning(s"Skipping add of $newId already exists.")
        } else {
          val wallet = buildUnlockedWallet(nodeIdentityManager(newId, NodeIdTag.defaultTag, defaultPassword).await())
          log.info(s"Add wallet for $newId : $amount ${wallet.w.balance()}")
          messageEventBus publish TrackWallet(wallet.w, wallet.w.amount(amount))
          // The wallet joins the pool five seconds after tracking is published, through AddWallet.
          context.system.scheduler.scheduleOnce(5 seconds, self, AddWallet(wallet))
        }
        // A FireTxs round is requested whether the wallet was added or skipped.
        scheduleFireTxs(2)
      } recover {
        case t: Throwable =>
          log.warning("Failed to create fund! {}", t)
          scheduleFireTxs(2)
      }
  }

}
