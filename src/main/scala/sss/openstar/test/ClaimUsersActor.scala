/*
 * Claims a fixed set of generated test user names on the identity ledger, ten at a time, driven by
 * Register messages. Users missing from the user directory are split into batches; each Register
 * builds identities for the current batch and sends a claim transaction for every one without an
 * account, recording each tx id in claiming. Commit and nack replies shrink claiming, and when it
 * empties the same batch is retried until none needs a claim. Only then are its users reported to
 * the parent and the next batch begins. Nothing starts until a Synchronized event arrives, and the
 * actor stops once no batch remains.
 */
package sss.openstar.test

import akka.actor.{Actor, ActorLogging}
import akka.pattern.pipe
import scorex.crypto.signatures.PublicKey
import sss.ancillary.FutureOps._
import sss.openstar.account.{NodeIdTag, NodeIdentity, NodeIdentityManager}
import sss.openstar.block
import sss.openstar.chains.TxWriterActor.{InternalAck, InternalCommit, InternalNack, InternalTempNack}
import sss.openstar.common.users.UserDirectory
import sss.openstar.contract.FindPublicKeyAccOpt
import sss.openstar.controller.Utils
import sss.openstar.identityledger.Claim0
import sss.openstar.ledger.SeqLedgerItem
import sss.openstar.network.MessageEventBus
import sss.openstar.test.MultiIdentityTestTransactionSenderInternalClaim.{Claimed, Register}
import sss.openstar.tools.SendTxSupport.SendTx
import scala.concurrent.Future
import scala.concurrent.duration.DurationInt

/**
 * Direct claims to load test
 */

class ClaimUsersActor(numUsers: Int,
                      users: UserDirectory,
                      defaultPassword: String,
                      nodeIdentityManager: NodeIdentityManager,
                      accountOpt: FindPublicKeyAccOpt,
                      toIdentityLedgerOwner: NodeIdentity => Option[NodeIdentity],
                      hostingNodeIdentity: NodeIdentity
                     )(implicit sendTx: SendTx, messageEventBus: MessageEventBus) extends Actor with ActorLogging {

  import context.dispatcher

  /**
   * Counts temporary nacks only so that every 20th one is logged.
   */
  private var tempClaimNacks = 0

  override def preStart(): Unit = {
    super.preStart()
    messageEventBus.subscribe(classOf[block.Synchronized])
    messageEventBus.subscribe(classOf[block.NotSynchronized])
  }

  /**
   * Names come in lexical order: with numUsers = 3 they are aaaaaa, aaaaab and aaaaac.
   */
  private def chars = ('a' to 'z').to(LazyList)
  def streamOfUserNames: LazyList[String] =
    for {
      a <- chars
      b <- chars
      c <- chars
      d <- chars
      e <- chars
      f <- chars
    } yield (Seq(a, b, c, d, e, f)).mkString

  /**
   * Must be declared before registering, whose initializer reads it through missingUsers; moved
   * below, it would still be null at that point.
   */
  val testUsers: LazyList[String] = streamOfUserNames.take(numUsers)

  def missingUsers: Seq[String] = {
    val existingUsers = users.listUsers()
    testUsers.filterNot(existingUsers.contains(_))
  }

  override def receive: Receive = registerMissingUsers

  private var isSynced: Boolean = false

  /**
   * The first element is the current batch of up to ten names and the second is the rest. It is
   * computed once, at construction.
   */
  private var registering = missingUsers.splitAt(10)

  /** The batch's claims not yet answered, by the claim's tx id. */
  private var claiming = Map.empty[Seq[Byte], String]

  /** Once every claim is answered, Register takes the batch again: unclaimed users are claimed anew. */
  private def answered(ref: Array[Byte]): Unit = {
    // Keys are Seqs because arrays compare by reference, so an Array key would never match the
    // reply's ref.
    claiming -= ref.toSeq
    if (claiming.isEmpty) self ! Register
  }

  private def registerMissingUsers: Receive = {

    // This case precedes the other Register case, so an empty batch stops the actor even while
    // unsynced.
    case Register if registering._1.isEmpty =>
      log.info("All users done")
      context.stop(self)

    // The failed claim is unknown, so the batch is taken again five seconds later
    case akka.actor.Status.Failure(e) =>
      log.warning(s"Failed, retry, " + e.toString)
      claiming = Map.empty
      context.system.scheduler.scheduleOnce(5 seconds, self, Register)

    case commit@InternalCommit(ref, _, _) =>
      log.info("Got User claim commit: " + commit)
      answered(ref)

    // Acks are ignored; a claim is answered by its commit or nack.
    case InternalAck(_, _) =>

    case nack@InternalTempNack(ref, _, _) =>
      tempClaimNacks += 1
      if (tempClaimNacks % 20 == 0) {
        log.info(nack.toString + s"Claim TempNack number ${tempClaimNacks} ")
      }
      answered(ref)

    case nack@InternalNack(ref, _) =>
      log.info(nack.toString + "Claim Nack " + nack.txMsg.msg)
      claiming.get(ref.toSeq).foreach(hideUserKeyFile)
      answered(ref)

    case _: block.Synchronized =>
      isSynced = true
      // Each Synchronized schedules a Register. One arriving while unsynced or with claims pending
      // matches no case and is unhandled.
      context.system.scheduler.scheduleOnce(5 seconds, self, Register)

    case _: block.NotSynchronized => isSynced = false

    // Users of the batch are reported only once all of them are claimed, then the next batch goes.
    case Register if isSynced && claiming.isEmpty =>
      val identities = registering._1.map(nodeIdentityManager(_, NodeIdTag.defaultTag, defaultPassword).await())
      // Identities that already have an account are skipped, so a rerun of the batch claims only
      // users whose claim did not commit.
      identities.filter(n => accountOpt(n.id, NodeIdTag.defaultTag).isEmpty).foreach { nodeIdentity =>
        val claim = createClaim(nodeIdentity.id, nodeIdentity.publicKey).await()
        claiming += claim.txId.toSeq -> nodeIdentity.id
        sendTx(SeqLedgerItem(claim)).whenAvailableLocally.map(_.commitTxResult.internalCommit) pipeTo self
      }
      // True only when no claim was sent, meaning the whole batch already has accounts.
      if (claiming.isEmpty) {
        identities.foreach(context.parent ! Claimed(_))
        registering = registering._2.splitAt(10)
        self ! Register
      }
  }

  /**
   * A missing ledger owner throws here, inside receive, rather than failing the returned future.
   */
  private def createClaim(newIdentity: String,
                 publicKey: PublicKey)
  : Future[sss.openstar.ledger.LedgerItem] = {

    val identityLedgerOwner: NodeIdentity =
      toIdentityLedgerOwner(hostingNodeIdentity)
        .getOrElse(throw new RuntimeException(s"This node is ${hostingNodeIdentity.id} and can not claim $newIdentity"))

    Utils.simplySignedIdentityLedgerItem(hostingNodeIdentity)(Claim0(
      ident = identityLedgerOwner.id,
      newIdentity = newIdentity,
      publicKey = publicKey))
  }

  /**
   * Blocks the actor until the directory deletion finishes.
   */
  private def hideUserKeyFile(user: String): Unit =
    users.deleteUser(user).await()

}
