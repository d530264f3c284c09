/*
 * Defines the byte layouts of MessagePayload and Message. Each fromBytes extracts fields in the
 * order its toBytes writes them, so the two must change together.
 */
package sss.openstar.message.serialize

import akka.util.ByteString
import sss.ancillary.Guid
import sss.ancillary.Serialize._
import sss.openstar.message.{Message, MessagePayload}

object MsgPayloadSerializer extends Serializer[MessagePayload] {

  override def toBytes(p: MessagePayload): Array[Byte] =
    // The layout is the type byte, the version byte, the payload bytes, then the checksum as a
    // long.
    ByteSerializer(p.payloadType) ++
      ByteSerializer(p.version) ++
      ByteArraySerializer(p.payload.toArray) ++
      LongSerializer(p.checksum).toBytes

  override def fromBytes(b: Array[Byte]): MessagePayload =
    (MessagePayload.apply(_: Byte, _: Byte, _: ByteString, _: Long)).tupled(
      b.extract(ByteDeSerialize, ByteDeSerialize, ByteArrayDeSerialize(ByteString(_)), LongDeSerialize))
}

object MessageSerializer extends Serializer[Message] {

  override def toBytes(m: Message): Array[Byte] =
    // The payload is serialized first and nested as one byte array, then come the guid and the
    // optional parent guid. Because Message.apply is tupled, the extraction order must also match
    // Message's field order.
    ByteArraySerializer(MsgPayloadSerializer.toBytes(m.msgPayload)) ++
      ByteArraySerializer(m.guid.value) ++
      OptionSerializer(m.parentGuid)(g => ByteArraySerializer(g.value)).toBytes

  override def fromBytes(b: Array[Byte]): Message =
    (Message.apply _).tupled(b.extract(
      ByteArrayDeSerialize(MsgPayloadSerializer.fromBytes),
      ByteArrayDeSerialize(Guid(_)),
      OptionDeSerialize(ByteArrayDeSerialize(Guid(_)))))
}
