/*
 * Keeps a registry of user sessions keyed by session id in an AtomicReference to an immutable map.
 * register first calls remove on the same id, which stops that session's message actors and
 * publishes a shutdown for its event source. It then optionally starts new actors, persists a push
 * subscription, and publishes wallet tracking, unprocessed-message and message-store events. It
 * finds or creates the contact and stores the new session. register and remove both lock this
 * instance, and register's nested call to remove reenters that lock.
 */
package sss.openstar.rpc

import akka.actor.{ActorContext, ActorRef}
import com.typesafe.scalalogging.Logger
import sss.ancillary.{Guid, LogFactory}
import sss.db.Db
import sss.openstar.Currency
import sss.openstar.account.NodeIdentity
import sss.openstar.contacts.ContactService
import sss.openstar.controller.Send
import sss.openstar.message.MessageInBox.SavedMessage
import sss.openstar.rpc.RpcBridgeEventSource.RpcBridgeEventSourceShutdown
import sss.openstar.util.TryOps.LogTry

import java.util.concurrent.atomic.AtomicReference
import sss.openstar.chains.Chains.GlobalChainIdMask
import sss.openstar.html5push.Subscriptions
import sss.openstar.identityledger.IdentityServiceQuery
import sss.openstar.message.{MessageDownloadActor, MessageDownloadPersistCache, OutgoingMessageProcessorUtil, UtxoQuery, UtxoWatch}
import sss.openstar.message.MessagePaywall.MessagePaywallGenerator
import sss.openstar.network.MessageEventBus
import sss.openstar.nodebuilder.MessageHandlingActors
import sss.openstar.tools.SendTxSupport.SendTx
import sss.openstar.util.Amount
import sss.openstar.wallet.UnlockedWallet
import sss.openstar.wallet.UtxoTracker.TrackWallet

class UserSessionFactory[BASECURRENCY <: Currency] {

  implicit val log: Logger = LogFactory.getLogger(this.getClass.toString)

  /**
   * Reads through apply are lock-free. Writes from update also skip the lock.
   */
  private val allSessions: AtomicReference[Map[String, UserSession[BASECURRENCY]]] =
    new AtomicReference(Map[String, UserSession[BASECURRENCY]]())

  def apply(sessId: String): Option[UserSession[BASECURRENCY]] =
    allSessions.get().get(sessId)

  def update(sessId: String, updated: UserSession[BASECURRENCY]): UserSession[BASECURRENCY] = {
    allSessions.updateAndGet(_ + (sessId -> updated))(sessId)
  }

  /**
   * getAndUpdate returns the map as it was before removal, which is how the removed session is
   * found for cleanup. An unknown id does nothing.
   */
  def remove(sessId: String)(implicit events: MessageEventBus): Unit = synchronized {
    allSessions.getAndUpdate(x => x - sessId)
      .get(sessId)
      .foreach { sess =>
        sess.messageHandlingActors.foreach(_.stop())
        events.publish(RpcBridgeEventSourceShutdown(sess.nodeId.id))
      }
  }

  def register(sessId: String,
               nodeIdentity: NodeIdentity,
               hostingNodeId: String,
               adaUserWallet: UnlockedWallet[BASECURRENCY],
               subscriptionOpt: Option[Subscriptions.Subscription],
               messageInBoxActorGroup: ActorRef,
              )(implicit
                db: Db,
                subscriptions: Subscriptions,
                persistCache: MessageDownloadPersistCache,
                utxoWatch: UtxoWatch,
                utxoQuery: UtxoQuery,
                personalPaywallGenerator: MessagePaywallGenerator[BASECURRENCY],
                outgoingMessageProcessorUtil: OutgoingMessageProcessorUtil,
                events: MessageEventBus,
                identityService: IdentityServiceQuery,
                contactService: ContactService,
                actorContext: ActorContext,
                send: Send,
                sendTx: SendTx,
                chainId: GlobalChainIdMask): Map[String, UserSession[BASECURRENCY]] = synchronized {

    //remove old session
    remove(sessId)

    // Supplies the implicit NodeIdentity that UserSession's constructor needs.
    implicit val nId: NodeIdentity = nodeIdentity

    // When the user is the hosting node itself, no extra message-handling actors are created.
    val messageHandlingActorsOpt = if (nodeIdentity.id == hostingNodeId) None
    else
      Some(MessageHandlingActors.addMessageHandlingActors(
        adaUserWallet,
        nodeIdentity,
        messageInBoxActorGroup)
      )

    // map is used only for its side effect. Nothing is persisted when subscriptionOpt is None.
    subscriptionOpt.map { _ =>
      subscriptions.persist(nodeIdentity.id, subscriptionOpt)
        .andLog(s"subscriptions.persist")
    }

    // The get throws if no balance is obtained, so registration stops before any of the events
    // below are published.
    val balance: Amount = adaUserWallet.w.balance().get

    events.publish(TrackWallet(adaUserWallet.w, balance))

    events.publish(MessageDownloadActor.PublishUnProcessedMessages(nodeIdentity.id))

    val providers = identityService.messageStores(nodeIdentity.id)
    events.publish(sss.openstar.identityledger.MessageStoreProviders(nodeIdentity.id, providers))

    // If the user is unknown, a contact is added. The second lookup then relies on addContact
    // having made the user findable.
    val loggedInUser = contactService.findUser(nodeIdentity.id).getOrElse {
      contactService.addContact(nodeIdentity.id)
      contactService.findUser(nodeIdentity.id).get
    }

    // The holder is tagged with the hosting node id, not the user's id.
    val attachmentsHolder = new MessageAttachmentsHolder(hostingNodeId)
    // Returns the whole registry after insertion, not just the new session.
    allSessions.updateAndGet(_ + (sessId -> UserSession(messageHandlingActorsOpt,
                                loggedInUser,
                                attachmentsHolder,
                                adaUserWallet)))

  }
}
object UserSessionFactory {
  /**
   * Matches the type of UserSession.guidToSavedMessage, so that implicit can fill parameters
   * declared with this alias.
   */
  type LookUpMessageByGuid = Guid => Option[SavedMessage]
}
