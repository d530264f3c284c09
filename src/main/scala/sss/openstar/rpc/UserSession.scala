/*
 * Holds one logged-in user's state: optional message-handling actors, the contact record, an
 * attachments holder and an unlocked wallet, plus implicit node identity, actor context, event bus
 * and database. The inbox and the Guid lookup are built lazily from the node id. Sessions are
 * immutable, so changes produce copies that the caller must store again.
 */
package sss.openstar.rpc

import akka.NotUsed
import akka.actor.ActorContext
import akka.stream.scaladsl.Source
import sss.db.Db
import sss.openstar.account.NodeIdentity
import sss.openstar.contacts.ContactService.LoggedInUser
import sss.openstar.Currency
import sss.openstar.message.MessageInBox
import sss.openstar.message.MessageInBox.SavedMessage
import sss.openstar.network.MessageEventBus
import sss.openstar.nodebuilder.MessageHandlingActors
import sss.openstar.ui.rpc.Event
import sss.openstar.wallet.UnlockedWallet
import sss.ancillary.Guid

case class UserSession[BASECURRENCY <: Currency](messageHandlingActors: Option[MessageHandlingActors],
                                                 loggedInUser: LoggedInUser,
                                                 messageAttachments: MessageAttachmentsHolder,
                                                 userAdaWallet: UnlockedWallet[BASECURRENCY])
                                      (implicit val nodeId: NodeIdentity,
                                       actorContext: ActorContext,
                                       events: MessageEventBus,
                                       db: Db) {

  /**
   * Built on first access only and then reused for the rest of this session instance.
   */
  lazy val messages: MessageInBox = MessageInBox(nodeId.id)

  /**
   * Being implicit, this satisfies any Guid => Option[SavedMessage] parameter in scope, resolving
   * against this user's inbox.
   */
  implicit lazy val guidToSavedMessage: Guid => Option[SavedMessage] = guid   => {
    messages.find(guid)
  }

  /**
   * The copy shares the same actors, attachments holder and wallet, and the stored session changes
   * only if this result is passed to UserSessionFactory.update.
   */
  def update(updatedLoggedInUser: LoggedInUser): UserSession[BASECURRENCY] = {
    this.copy(loggedInUser = updatedLoggedInUser)
  }

  /**
   * Each call builds a new Source for this node and the wallet's ledger id.
   */
  def createEventSource: Source[Event, NotUsed] = {
    RpcBridgeEventSource(nodeId.id, userAdaWallet.w.ledgerId)
  }
}
