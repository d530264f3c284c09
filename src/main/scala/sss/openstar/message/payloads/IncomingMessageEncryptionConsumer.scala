/*
 * Handles incoming encrypted messages, either standalone or replying to a threadable parent.
 * Without a bounty, a message authored by this node yields nothing, and any other message is added
 * as is or merged into its parent thread. With a bounty, the body is first decrypted to obtain the
 * secret. A transaction then claims this node's bounty output through the wallet. The message is
 * accepted only after that transaction commits; a temporary nack yields TempRejected, and any
 * other result fails the future.
 */
package sss.openstar.message.payloads

import sss.ancillary.{FailWithException, _}
import sss.openstar.account.{NodeIdTag, NodeIdentity}
import sss.openstar.balanceledger._
import sss.openstar.chains.TxWriterActor.{InternalCommit, InternalTempNack, InternalTxResult}
import sss.openstar.contacts.ContactService
import sss.openstar.contract.SaleSecretDec
import sss.openstar.identityledger.IdentityServiceQuery
import sss.openstar.message.payloads.MessageEcryption.{BodyToBeEncrypted, EmbeddedBounty, EncryptedMessage, EncryptedSessionKey, createLookupId}
import sss.openstar.message.payloads.ThreadedMessage.Threadable
import sss.openstar.message.MessageProcessorUtils.mergeMessages
import sss.openstar.message.{Add, AsyncMessageProcessor, ExpandedComposite, ExpandedMessage, IncomingMessageConsumer, Message, MessageDecoder, TempRejected, UtxoWatch, ValidateBounty}
import sss.openstar.network.MessageEventBus
import sss.openstar.wallet.UnlockedWallet
import sss.openstar.{ Currency, UniqueNodeIdentifier }

import scala.annotation.tailrec
import scala.concurrent.{ExecutionContext, Future}

class IncomingMessageEncryptionConsumer(validateBounty: ValidateBounty,
                                        userId: NodeIdentity,
                                        userWallet: UnlockedWallet[Currency],
                                        messageDecoder: MessageDecoder,
                                       )(implicit identityServiceQuery: IdentityServiceQuery,
                                         events: MessageEventBus,
                                         watchUtxo: UtxoWatch,
                                         contactService: ContactService,
                                         ec: ExecutionContext) extends IncomingMessageConsumer with Logging {


  /**
   * Returns the zero-based position of the first match of id in recipients, counting in acc. For
   * example, recipients [a, b, c] and id c give Some(2), while an empty or non-matching list gives
   * None.
   */
  @tailrec
  private def findTxOffset(recipients: Seq[UniqueNodeIdentifier], id: UniqueNodeIdentifier, acc:Int = 0): Option[Int] = {
    recipients.headOption match {
      case None => None
      case Some(recip) if recip == id => Some(acc)
      case Some(_) => findTxOffset(recipients.tail, id, acc + 1)
    }
  }

  /**
   * An unknown author throws before any decryption is tried.
   */
  private def decrypt(author: NodeIdTag, eMsg: EncryptedMessage): Future[BodyToBeEncrypted] = {

    identityServiceQuery.accountOpt(author.nodeId, author.tag) match {
      case None => FailWithException.fail(s"Message from unknown identity $author, cannot decrypt")
      case Some(_) => eMsg.decrypt(userId, createLookupId(identityServiceQuery))
    }
  }

  /**
   * Validation and transaction building run inside a Future, so a failed bounty check or a missing
   * recipient becomes a failed future rather than a thrown exception. The input spends the full
   * bounty with SaleSecretDec, and the output pays it to this wallet's identity; payAsync receives
   * the decrypted secret.
   */
  private def processPayment(author: UniqueNodeIdentifier,
                     bounty: EmbeddedBounty,
                             receivers: Seq[EncryptedSessionKey],
                             secret: Array[Byte]): Future[InternalTxResult] = {

    Future {
      if(validateBounty(bounty.amountOfBounty, author)) {
        val recipientIds = receivers.map(_.identity.nodeId)
        val offset = findTxOffset(recipientIds, userId.id)
            .getOrElse(FailWithException.fail(s"${userId.id} not in $recipientIds"))
        // Each receiver has its own bounty output after the given address. With a base index of 4
        // and this node as third receiver (offset 2), the input spends index 6.
        val inIndex = bounty.addrOfBounty.copy(index = bounty.addrOfBounty.index + offset)
        val in = TxInput(inIndex, bounty.amountOfBounty, SaleSecretDec)
        val out = TxOutput(bounty.amountOfBounty, userWallet.w.encumberToIdentity())
        StandardTx(Seq(in), Seq(out))
      } else FailWithException.fail(s"Message bounty failed to validate ${bounty.amountOfBounty}")
    } flatMap (tx => userWallet.payAsync (tx, Some(secret)))

  }

  /**
   * Only composites carrying an EncryptedMessage match. This first case covers a message with no
   * parent.
   */
  override val incoming: AsyncMessageProcessor = {
    case ExpandedMessage(
      ExpandedComposite(eMsg: EncryptedMessage, guid, payload),
        None) => {

      eMsg.bountyOpt match {

        case None if(eMsg.author.nodeId == userId.id) =>
          // Outgoing only
          Future.successful(Seq.empty)

        case None =>
          Future.successful(Seq(Add(Message(payload, guid, None))))

        case Some(bounty) =>
          for {
            body <- decrypt(eMsg.author, eMsg)
            result <- processPayment(eMsg.author.nodeId, bounty, eMsg.receivers, body.secret)
          } yield result match {
            // A committed claim on a message this node wrote adds nothing.
            case InternalCommit(_, _, _) if(eMsg.author.nodeId == userId.id) => Seq.empty
            case InternalCommit(_, _, _) => Seq(Add(Message(payload, guid, None)))
            case InternalTempNack(_, _, _) => Seq(TempRejected)
            // Any result other than commit or temporary nack fails the future with the result's
            // text.
            case somethingElse => FailWithException.fail(somethingElse.toString)
          }
      }
    }

    // Reply case: the parent must be Threadable, and accepted messages are merged with it instead
    // of added alone.
    case ExpandedMessage(
      ExpandedComposite(eMsg: EncryptedMessage, guid, payload),
      Some(ExpandedComposite(parentMsg: Threadable, parentGuid, _))
    ) => {

      eMsg.bountyOpt match {

        case None if(eMsg.author.nodeId == userId.id) =>
          // Outgoing only
          Future.successful(Seq.empty)

        case None =>
          // Wrapped in a Future so an exception from mergeMessages becomes a failed future.
          Future(mergeMessages(eMsg, guid, payload, parentMsg, parentGuid))

        case Some(bounty) =>
          for {
            body <- decrypt(eMsg.author, eMsg)
            result <- processPayment(eMsg.author.nodeId, bounty, eMsg.receivers, body.secret)
          } yield result match {
            case InternalCommit(_, _, _) if(eMsg.author.nodeId == userId.id) => Seq.empty
            case InternalCommit(_, _, _) => mergeMessages(eMsg, guid, payload, parentMsg, parentGuid)
            case InternalTempNack(_, _, _) => Seq(TempRejected)
            case somethingElse => FailWithException.fail(somethingElse.toString)
          }
      }
    }

  }
}
