/*
 * Gives the byte layout of PaywallEnvelope: the optional provider payment index, the recipient
 * string, then the nested serialized message. fromBytes reads them in that order and passes them
 * straight to the tupled apply, so the order must match the case class fields.
 */
package sss.openstar.message.serialize

import sss.ancillary.Serialize._
import sss.openstar.balanceledger.serialize.TxIndexSerializer
import sss.openstar.message.PaywallEnvelope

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
