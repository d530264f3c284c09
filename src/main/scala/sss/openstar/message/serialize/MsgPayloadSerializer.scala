package sss.openstar.message.serialize

import sss.ancillary.Guid
import sss.ancillary.Serialize._
import sss.openstar.balanceledger.serialize.TxIndexSerializer
import sss.openstar.message.{Message, MessagePayload, PaywallEnvelope}
import sss.openstar.util.SerializeByteString.{ByteStringDeSerialize, ByteStringSerializer}

object MsgPayloadSerializer extends Serializer[MessagePayload] {

  override def toBytes(p: MessagePayload): Array[Byte] =
    ByteSerializer(p.payloadType) ++
      ByteSerializer(p.version) ++
      ByteStringSerializer(p.payload) ++
      LongSerializer(p.checksum).toBytes

  override def fromBytes(b: Array[Byte]): MessagePayload =
    (MessagePayload.apply(_: Byte, _: Byte, _: akka.util.ByteString, _: Long)).tupled(
      b.extract(ByteDeSerialize, ByteDeSerialize, ByteStringDeSerialize, LongDeSerialize))
}

object MessageSerializer extends Serializer[Message] {

  override def toBytes(m: Message): Array[Byte] =
    ByteArraySerializer(MsgPayloadSerializer.toBytes(m.msgPayload)) ++
      ByteArraySerializer(m.guid.value) ++
      OptionSerializer(m.parentGuid)(g => ByteArraySerializer(g.value)).toBytes

  override def fromBytes(b: Array[Byte]): Message =
    (Message.apply _).tupled(b.extract(
      ByteArrayDeSerialize(MsgPayloadSerializer.fromBytes),
      ByteArrayDeSerialize(Guid(_)),
      OptionDeSerialize(ByteArrayDeSerialize(Guid(_)))))
}

object PaywallEnvelopeSerializer extends Serializer[PaywallEnvelope] {

  override def toBytes(e: PaywallEnvelope): Array[Byte] =
    OptionSerializer(e.providerPaymentIndex)(i => ByteArraySerializer(TxIndexSerializer.toBytes(i))) ++
      StringSerializer(e.to) ++
      ByteArraySerializer(MessageSerializer.toBytes(e.msg)).toBytes

  override def fromBytes(b: Array[Byte]): PaywallEnvelope =
    (PaywallEnvelope.apply _).tupled(b.extract(
      OptionDeSerialize(ByteArrayDeSerialize(TxIndexSerializer.fromBytes)),
      StringDeSerialize,
      ByteArrayDeSerialize(MessageSerializer.fromBytes)))
}
