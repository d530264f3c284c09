package sss.openstar

import sss.ancillary.Guid
import sss.ancillary.Serialize.Serializer
import sss.openstar.balanceledger.TxIndex
import sss.openstar.ledger.LedgerItem
import sss.openstar.message.payloads.MessageEcryption.BodyToBeEncrypted
import sss.openstar.message.payloads.serialize.BodyToBeEncryptedSerializer
import sss.openstar.message.serialize.{MsgPayloadSerializer, PaywallEnvelopeSerializer}

import scala.concurrent.Future
import scala.util.Try

package object message {

  type ConsumeResults = Seq[ConsumeResult]

  type MessageProcessor = PartialFunction[ExpandedMessage, ConsumeResults]

  type AsyncMessageProcessor = PartialFunction[ExpandedMessage, Future[ConsumeResults]]

  type MessageDecoder = Message => MessageComposite

  /** Whether a bounty of this amount from this author is acceptable. */
  type ValidateBounty = (Long, UniqueNodeIdentifier) => Boolean

  /** (walletOwner, to) => the paywall charge */
  type PaywallCharges = (UniqueNodeIdentifier, UniqueNodeIdentifier) => Try[Long]

  /** to => the charge of its message store providers */
  type ProviderStoreCharges = UniqueNodeIdentifier => Try[Long]

  /**
    * Redeems the paywall charge a sender locked to `who` at the index: None when there is nothing
    * to redeem, Some(ledger item claiming it) otherwise.
    */
  trait PaywallChargeRedeemer {
    def apply(from: Option[UniqueNodeIdentifier], who: UniqueNodeIdentifier)(index: Option[TxIndex]): Try[Option[Future[LedgerItem]]]
  }

  sealed trait ConsumeResult
  case class AddSent(msg: Message) extends ConsumeResult
  case class Add(msg: Message) extends ConsumeResult
  case class Update(msgGuid: Guid, parentGuid: Guid) extends ConsumeResult
  case class Delete(guid: Guid) extends ConsumeResult
  case class Rejected(msg: Message) extends ConsumeResult
  case object TempRejected extends ConsumeResult
  case class Watch(index: TxIndex) extends ConsumeResult

  case class ExpandedComposite(composite: MessageComposite, guid: Guid, payload: MessagePayload)

  case class ExpandedMessage(msg: ExpandedComposite, parentOpt: Option[ExpandedComposite])

  trait IncomingMessageConsumer {
    val incoming: AsyncMessageProcessor
  }

  trait OutgoingMessageConsumer {
    val outgoing: MessageProcessor
  }

  /** A message for `to`, sent to its message store providers with the index of their payment. */
  case class PaywallEnvelope(providerPaymentIndex: Option[TxIndex], to: UniqueNodeIdentifier, msg: Message) extends BusEvent

  object PaywallEnvelope {
    implicit val serializer: Serializer[PaywallEnvelope] = PaywallEnvelopeSerializer
  }

  implicit class BodyToBeEncryptedToBytes(val b: BodyToBeEncrypted) extends AnyVal {
    def toBytes: Array[Byte] = BodyToBeEncryptedSerializer.toBytes(b)
  }

  implicit class BodyToBeEncryptedFromBytes(val bytes: Array[Byte]) extends AnyVal {
    def toBodyToBeEncrypted: BodyToBeEncrypted = BodyToBeEncryptedSerializer.fromBytes(bytes)
  }

  implicit class MsgPayloadToBytes(val p: MessagePayload) extends AnyVal {
    def toBytes: Array[Byte] = MsgPayloadSerializer.toBytes(p)
  }
}
