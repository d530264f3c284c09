/*
 * Creates a fixed set of test identities, registers and funds them, then keeps a bounded number of
 * payments in flight from random wallets and records their average latency. The actor waits in
 * receive until the node reports Synchronized. It then works through the missing users one
 * Register message at a time. Once that list is empty it switches to sendTransactions. There,
 * inProgress counts payments awaiting a final result, each result frees a slot and triggers
 * another FireTxs, and schedFire keeps at most one timed FireTxs pending.
 */
package sss.openstar.test

import java.util.concurrent.atomic.{AtomicInteger, AtomicLong}

import akka.actor.{Actor, ActorContext, ActorLogging, ActorRef, Cancellable, Props, Status}
import akka.pattern.pipe
import sss.ancillary.ByteArrayEncodedStrOps._
import sss.ancillary.FutureOps.AwaitResult
import sss.openstar.account.{NodeIdTag, NodeIdentity, NodeIdentityManager}
import sss.openstar.block.Synchronized
import sss.openstar.chains.TxWriterActor.{InternalAck, InternalCommit, InternalTempNack, InternalTxResult}
import sss.openstar.common.users.UserDirectory
import sss.openstar.network.MessageEventBus
import sss.openstar.tools.SendTxSupport.SendTx
import sss.openstar.wallet.UnlockedWallet
import sss.openstar.wallet.Wallet.Payment
import sss.openstar.wallet.UtxoTracker.TrackWallet
import sss.openstar.{Currency, UniqueNodeIdentifier}
import us.monoid.web.Resty

import scala.concurrent.duration._
import scala.language.postfixOps
import scala.util.{Failure, Random, Success}

object MultiIdentityTestTransactionSender {

  case object FireTxs
  case class Register(missingUsers: Seq[String])

  case class TestUsersConfig(numUsers: Int = 10, identityRoot: String = "test_user")

  def apply[C <: Currency](nodeIdentityManager: NodeIdentityManager,
                           users: UserDirectory,
                           numUsers: Int,
                           claimHttpUrl: String,
                           buildUnlockedWallet: NodeIdentity => UnlockedWallet[C],
                           maxInProgress: Int
                          )(implicit context: ActorContext,
                            sendTx: SendTx,
                            messageEventBus: MessageEventBus
  ): ActorRef =
    // Props with classOf passes the arguments to the constructor by position, so the two implicits
    // go last in this list. The fixed name allows only one such child per parent.
    context.actorOf(Props(classOf[MultiIdentityTestTransactionSender[C]],
      nodeIdentityManager, users, numUsers,
      claimHttpUrl, buildUnlockedWallet, maxInProgress, sendTx, messageEventBus), "MultiIdentityTestTransactionSender")
}

class MultiIdentityTestTransactionSender[C <: Currency](nodeIdentityManager: NodeIdentityManager,
                                                        users: UserDirectory,
                                                        numUsers: Int,
                                                        claimHttpUrl: String,
                                                        buildUnlockedWallet: NodeIdentity => UnlockedWallet[C],
                                                        maxInProgress: Int)
                                                       (implicit sendTx: SendTx,
                                                        messageEventBus: MessageEventBus)
  extends Actor with ActorLogging {

  import MultiIdentityTestTransactionSender.{FireTxs, Register}
  import context.dispatcher


  override def preStart(): Unit = {
    super.preStart()
    messageEventBus.subscribe(classOf[Synchronized])
  }

  private def chars = ('a' to 'z').to(LazyList)

  /**
   * Yields six-letter names in lexicographic order ("aaaaaa", "aaaaab", and so on). Because the
   * list is lazy, take(numUsers) forces only the names needed, so 10 users gives "aaaaaa" to
   * "aaaaaj".
   */
  def streamOfUserNames: LazyList[String] = {
    for {
      a <- chars
      b <- chars
      c <- chars
      d <- chars
      e <- chars
      f <- chars
    } yield Seq(a, b, c, d, e, f).mkString
  }

  val testUsers = streamOfUserNames.take(numUsers)

  /**
   * Reads the directory again on each call, so the result reflects users added or deleted since
   * construction.
   */
  def missingUsers: Seq[String] = testUsers.filterNot(users.listUsers().contains)

  /**
   * Built once at construction for users already in the directory, blocking on each identity
   * lookup. Users registered later are appended in registerMissingUSers.
   */
  private var testUsersWallets: Seq[UnlockedWallet[C]] =
    testUsers.filter(users.listUsers().contains)
      .map { user =>
        val ni = nodeIdentityManager(user, NodeIdTag.defaultTag, "passworD10!").await()
        buildUnlockedWallet(ni)
      }

  private var schedFire: Option[Cancellable] = None

  /**
   * If a timer is already pending, it is kept and the new delay is ignored. The slot is cleared
   * only when a FireTxs is handled.
   */
  private def scheduleFireTxs(delayInSeconds: Int) = {

    schedFire = schedFire match {
      case None =>
        Option(context.system.scheduler.scheduleOnce(delayInSeconds seconds, self, FireTxs))
      case s => s
    }
  }

  //select an unlocked user for tx
  private def randomWallet: UnlockedWallet[C] = {
    testUsersWallets(Random.nextInt(testUsersWallets.size))
  }

  private var inProgress = 0

  private val totalTxsProcessed = new AtomicInteger(0)
  private val totalTimeProcessing = new AtomicLong(0)

  /**
   * Mean milliseconds per successful payment. For example, 3000 ms over 6 payments gives 500.0. It
   * returns 0 while either counter is zero.
   */
  private def calculateLatency(): Double = {
    val time = totalTimeProcessing.get
    val totalTxs = totalTxsProcessed.get
    (time, totalTxs) match {

      case (t, n ) if t > 0 && n > 0 => t.toDouble / n
      case _ => 0
    }
  }

  def sendTransactions: Receive = {

    // A failed payment future arrives here through pipeTo. It frees one slot and retries after 2
    // seconds.
    case Status.Failure(e) =>
      log.warning("Failed, retry, " + e)
      inProgress -= 1
      scheduleFireTxs(2)

    case c@InternalCommit(_, _, _) =>
      log.info("Got commit: " + c + ", going again")
      inProgress -= 1
      self ! FireTxs

    // An ack is not a final result, so the slot stays taken.
    case InternalAck(_, _) =>
    case n@InternalTempNack(_, _, _) =>
      inProgress -= 1
      if(inProgress % 20 == 0) log.info(s"$n TxResult $n rescheule")
      scheduleFireTxs(2)

    // Catches every other result type. It must follow the specific cases above, or they would
    // never match.
    case s: InternalTxResult =>
      inProgress -= 1
      self ! FireTxs

    // Tries to fill every free slot. For example, with maxInProgress 10 and inProgress 7 it makes
    // 3 attempts, each paying the wallet's own owner. The fired flag allows at most one retry
    // timer per round, whether a wallet has no balance or payAsync throws.
    case FireTxs if inProgress < maxInProgress =>
      schedFire = None
      var fired: Boolean = false
      for (_ <- 0 until maxInProgress - inProgress) {
        val wallet = randomWallet
        val bal = wallet.w.balance().get.value
        log.info(s"User: ${wallet.w.walletOwner} -> balance: $bal")
        if(bal > 0) {
          util.Try(wallet.payAsync(Payment(wallet.w.walletOwner,1,5))) match {
            case Success(f) =>
              inProgress += 1
              val now = System.currentTimeMillis
              // Only successful futures add to the latency counters. The timing starts when the
              // payment is submitted.
              f andThen {
                case Success(r) => {
                  totalTxsProcessed.incrementAndGet()
                  totalTimeProcessing.addAndGet(System.currentTimeMillis - now)
                }
              }
              f pipeTo self

            case Failure(e) =>
              log.debug(e.toString)
              log.info("Problem, try again")
              if(!fired) {
                fired = true
                scheduleFireTxs(1)
              }
          }
        } else {
          if(!fired) {
            fired = true
            scheduleFireTxs(1)
          }
        }
      }

    // At capacity it polls again in one second, logging only when inProgress is a multiple of 20.
    case FireTxs =>
      schedFire = None
      if (inProgress % 20 == 0)
        log.info(s"$inProgress in progress, wait a few.... (total ${totalTxsProcessed.get()}) average latency = ${calculateLatency()} ms")
      scheduleFireTxs(1)

  }

  /**
   * Ignores everything until the first Synchronized event.
   */
  override def receive: Receive = {
    case Synchronized(_) =>
      context.become(registerMissingUSers)
      self ! Register(missingUsers)

  }

  private def registerMissingUSers: Receive = {

    // An empty list means registration is finished, so sending begins.
    case Register(Seq()) =>
      val total = testUsersWallets.map(_.w.balance().get.value).sum
      val number = testUsersWallets.size
      log.info(s"$number wallets have $total in total")
      context.become(sendTransactions)
      self ! FireTxs

    // Handles one user per message and sends the rest to itself. The claim succeeds only if the
    // HTTP reply contains "ok".
    case Register(user +: rest) =>
      util.Try {
        log.debug(s"Register $user, rest is $rest")
        val nodeIdentity = nodeIdentityManager(user, NodeIdTag.defaultTag, "passworD10!").await()
        val publicKey = nodeIdentity.publicKey.toBase64Str
        util.Try(new Resty()
          .text(s"${claimHttpUrl}console/command?1=claim&2=$user&3=$publicKey")) match {

          case Success(tr) if tr.toString.contains("ok") =>
            val wallet = buildUnlockedWallet(nodeIdentity)

            messageEventBus.publish(TrackWallet(wallet.w, wallet.w.amount(0)))
            // A funding failure is only logged, and the wallet is still added for sending.
            fund(user).failed.foreach(e => log.warning(s"Failed to fund $user $e"))
            testUsersWallets :+= wallet

          // When the claim is rejected, the user is deleted from the directory.
          case Success(tr) =>
            log.debug(tr.toString)
            hideUserKeyFile(user)

          case Failure(e) =>
            log.warning(e.toString)
            hideUserKeyFile(user)
        }

      } recover {
        // Any exception while registering is logged. The next Register is still sent, so one bad
        // user does not stop the chain.
        case e =>
          log.warning(s"Failed to register user $user $e")
      }

      self ! Register(rest)
  }

  /**
   * Requests a fixed credit of 100 for the user. The reply text is discarded, so only a thrown
   * exception counts as failure.
   */
  private def fund(user: UniqueNodeIdentifier): util.Try[Unit] = {
    val amount = 100
    util.Try {
      new Resty().text(s"${claimHttpUrl}claim/debit?to=$user&amount=$amount")
    }
  }

  /**
   * Blocks the actor until the deletion completes.
   */
  private def hideUserKeyFile(user: String): Unit = users.deleteUser(user).await()

}
