/*
 * Serializes a paywalled message as an optional sender, an optional transaction index and an inner
 * message payload. The index and payload are each nested as a byte array built by their own
 * serializers, TxIndexSerializer and MsgPayloadSerializer.
 */
package sss.openstar.message.payloads.serialize

import sss.ancillary.Serialize.{ByteArrayDeSerialize, ByteArraySerializer, OptionDeSerialize, OptionSerializer, SerializeHelper, Serializer, StringDeSerialize, StringSerializer}
import sss.openstar.balanceledger.serialize.{TxIndexSerializer}
import sss.openstar.message.MsgPayloadToBytes
import sss.openstar.message.payloads.PaywalledMessage
import sss.openstar.message.serialize.MsgPayloadSerializer

object PaywalledMessageSerializer extends Serializer[PaywalledMessage] {
  override def toBytes(t: PaywalledMessage): Array[Byte] = {
    OptionSerializer(t.from)(StringSerializer) ++
      OptionSerializer(t.txIndex)(index => ByteArraySerializer(TxIndexSerializer.toBytes(index))) ++
      ByteArraySerializer(t.messagePayload.toBytes).toBytes
  }

  override def fromBytes(b: Array[Byte]): PaywalledMessage = {
    // tupled needs the extracted tuple to match PaywalledMessage's parameter order: sender,
    // transaction index, then payload.
    PaywalledMessage.tupled(b.extract(
      OptionDeSerialize(StringDeSerialize),
      OptionDeSerialize(ByteArrayDeSerialize(TxIndexSerializer.fromBytes(_))),
      ByteArrayDeSerialize(MsgPayloadSerializer.fromBytes(_))))

  }
}
