/*
 * Converts between typed message composites and the versioned, checksummed MessagePayload
 * envelope. toPayload picks the type and serializer from the composite's class. fromPayload checks
 * version and integrity, then picks the serializer from the type byte. The serializers map and the
 * match in toPayload list the same six types, so a new composite type needs an entry in both.
 */
package sss.openstar.message

import sss.ancillary.Serialize.Serializer
import sss.openstar.message.payloads.MessageEcryption.EncryptedMessage
import sss.openstar.message.payloads._
import sss.openstar.message.payloads.serialize._

import scala.util.Try

object MessagePayloadDecoder {

  val MessagePayloadType: sss.openstar.ui.rpc.MessagePayloadType.type = sss.openstar.ui.rpc.MessagePayloadType

  import MessagePayloadType._

  /**
   * Keyed by each payload type's Int id, matching what fromPayload reads back from the type byte.
   */
  private val serializers: Map[Int, Serializer[_ <: MessageComposite]] = Map(
    EncryptedMessageType.id -> MessageEncryptionSerializer,
    NewContactType.id -> NewContactSerializer,
    CompletedNewContactType.id -> CompletedNewContactSerializer,
    NewQuorumMemberType.id -> NewQuorumMemberSerializer,
    PaywalledMessageType.id -> PaywalledMessageSerializer,
    TicTacToeGameType.id -> TicTacToeGameSerializer
  )

  /** None when the payload is of an unknown type or version, corrupted or unreadable. */
  def fromPayload(p: MessagePayload): Option[MessageComposite] =
    // Version and integrity are checked before any decoding. A known type whose bytes fail to
    // parse gives None through Try instead of throwing.
    if (p.version != MessagePayload.currentVersion || !p.isIntact) None
    else serializers.get(p.payloadType.toInt).flatMap(s => Try(s.fromBytes(p.payload.toArray): MessageComposite).toOption)

  /** Throws for a composite with no payload type. */
  def toPayload(c: MessageComposite): MessagePayload = {
    val (t, bytes) = c match {
      case m: EncryptedMessage => (EncryptedMessageType, MessageEncryptionSerializer.toBytes(m))
      case m: NewContactMessage => (NewContactType, NewContactSerializer.toBytes(m))
      case m: CompletedNewContactMessage => (CompletedNewContactType, CompletedNewContactSerializer.toBytes(m))
      case m: NewQuorumMemberMessage => (NewQuorumMemberType, NewQuorumMemberSerializer.toBytes(m))
      case m: PaywalledMessage => (PaywalledMessageType, PaywalledMessageSerializer.toBytes(m))
      case m: TicTacToeGameMessage => (TicTacToeGameType, TicTacToeGameSerializer.toBytes(m))
      case other => throw new IllegalArgumentException(s"No payload type for ${other.getClass}")
    }
    // The type id is narrowed to a byte for the envelope; fromPayload widens it back with toInt.
    MessagePayload(t.id.toByte, bytes)
  }

  /**
   * Turns toPayload's IllegalArgumentException for an unlisted composite into None.
   */
  def toPayloadOpt(c: MessageComposite): Option[MessagePayload] = Try(toPayload(c)).toOption
}
