/*
 * Routes a message the user is sending through outgoing consumers and applies their results.
 * processOutgoing decodes the message, and its parent when the parent guid is found in the inbox,
 * and wraps both as an ExpandedMessage. The new-contact consumer is tried first, then the default
 * one. Any results go to defaultHandleConsumeResults with the inbox, event bus and UTXO watch, and
 * thrown errors are caught in the returned Try.
 */
package sss.openstar.message

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

import sss.db.Db
import sss.openstar.contacts.ContactService
import sss.openstar.identityledger.IdentityServiceQuery
import sss.openstar.message.MessageProcessorUtils.{comsumeMessageSent, comsumeMessageSentWithParent, defaultHandleConsumeResults, messageDecoder, syncToAsync}
import sss.openstar.message.OutgoingMessageProcessorUtil.defaultOutgoingMessageConsumer
import sss.openstar.message.payloads.NewContactOutgoingMessageConsumer
import sss.openstar.network.MessageEventBus

class OutgoingMessageProcessorUtil(db: Db,
                                   contactService: ContactService,
                                   events: MessageEventBus,
                                   identityServiceQuery: IdentityServiceQuery,
                                   utxoWatch: UtxoWatch) {

  def processOutgoing(from: String,
                      msg: Message,
                      box: MessageInBox): Try[Unit] = Try {
    // A parent guid that is absent, or not found in the box, yields None, so the message is then
    // handled as having no parent.
    val expandedParent = msg
      .parentGuid
      .flatMap(box.find)
      .map(_.msg)
      .map { m =>
        ExpandedComposite(
          messageDecoder(m),
          m.guid,
          m.msgPayload
        )
      }

    val expandedChileMessage = ExpandedComposite(
      messageDecoder(msg),
      msg.guid,
      msg.msgPayload
    )

    val outgoing = ExpandedMessage(expandedChileMessage, expandedParent)

    // lift turns a message that no consumer matches into None, which skips result handling without
    // failing the Try.
    createOutgoingProcessors(from)
      .lift(outgoing)
      .map(results => defaultHandleConsumeResults(
        results)(box, events, utxoWatch))

  }

  private def createOutgoingProcessors(userId: String): PartialFunction[ExpandedMessage, Seq[ConsumeResult]] =
    new NewContactOutgoingMessageConsumer (userId, messageDecoder)(identityServiceQuery, contactService).outgoing orElse
      defaultOutgoingMessageConsumer

}

object OutgoingMessageProcessorUtil {

  val defaultOutgoingMessageConsumer: PartialFunction[ExpandedMessage, Seq[ConsumeResult]] = {
    case ExpandedMessage(msg: ExpandedComposite, None) =>
      comsumeMessageSent(Message(
        msg.payload,
        msg.guid,
        None
      ), messageDecoder)
    // The parent is rebuilt with no parent of its own, so only one level of ancestry is passed on.
    case ExpandedMessage(msg: ExpandedComposite, Some(parent: ExpandedComposite)) =>
      comsumeMessageSentWithParent(Message(
        parent.payload,
        parent.guid,
        None
      ),
        Message(
          msg.payload,
          msg.guid,
          Some(parent.guid)
        ), messageDecoder)

  }

  def defaultAsyncOutgoingMessageConsumer(implicit ec: ExecutionContext):
    PartialFunction[ExpandedMessage, Future[Seq[ConsumeResult]]] =
    syncToAsync(defaultOutgoingMessageConsumer)(ec)

}
