/*
 * Builds the processors that handle incoming messages. A default synchronous consumer decodes a
 * message, plus its parent when one is present, and is wrapped for asynchronous use. For a user's
 * node, the encryption consumer and the new-contact consumer are chained into one asynchronous
 * processor, with the encryption consumer tried first.
 */
package sss.openstar.message

import sss.openstar.Currency
import sss.openstar.account.NodeIdentity
import sss.openstar.contacts.ContactService
import sss.openstar.identityledger.IdentityServiceQuery
import sss.openstar.message.MessageProcessorUtils._
import sss.openstar.message.payloads.{IncomingMessageEncryptionConsumer, NewContactIncomingMessageConsumer}
import sss.openstar.network.MessageEventBus
import sss.openstar.wallet.UnlockedWallet

import scala.concurrent.ExecutionContext

object IncomingMessageProcessorUtil {

  /**
   * Handles both expanded forms. A lone message is rebuilt with no parent guid. A message with a
   * parent is rebuilt together with that parent, and the child's Message carries the parent's guid
   * so the two stay linked.
   */
  private val defaultIncomingMessageConsumer: MessageProcessor = {
    case ExpandedMessage(ExpandedComposite(_, guid, payload), None) =>
      comsumeMessage(Message(payload, guid, None), messageDecoder)
    case ExpandedMessage(ExpandedComposite(_, guid, payload), Some(ExpandedComposite(_, parentGuid, parentPayload))) =>
      comsumeMessageWithParent(
        Message(parentPayload, parentGuid, None),
        Message(payload, guid, Some(parentGuid)),
        messageDecoder
      )
  }

  /**
   * Lifts the synchronous consumer with syncToAsync, running on the supplied execution context.
   */
  def defaultAsyncIncomingMessageConsumer(implicit ec: ExecutionContext): AsyncMessageProcessor =
    syncToAsync(defaultIncomingMessageConsumer)

  def createIncomingProcessor[C <: Currency](
                                              validateBounty: ValidateBounty,
                                              userId: NodeIdentity,
                                              userWallet: UnlockedWallet[C])(
                                              implicit
                                              identityServiceQuery: IdentityServiceQuery,
                                              events: MessageEventBus,
                                              watch: UtxoWatch,
                                              contactService: ContactService,
                                              ec: ExecutionContext,
                                            ): AsyncMessageProcessor = {

    // Joined with orElse, so any message the encryption consumer's handler does not match falls
    // through to the new-contact consumer's handler.
    new IncomingMessageEncryptionConsumer(
      validateBounty,
      userId,
      userWallet,
      messageDecoder)
      .incoming orElse
      new NewContactIncomingMessageConsumer(userId, messageDecoder).incoming
  }

}
