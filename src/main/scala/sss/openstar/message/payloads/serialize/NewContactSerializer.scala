/*
 * Converts a new-contact message to bytes and back. It writes invitor, invitee, an optional
 * avatar, category and the signature in a fixed order, then reads them back in that same order.
 */
package sss.openstar.message.payloads.serialize

import scorex.crypto.signatures.Signature
import sss.ancillary.Serialize.{ByteArrayDeSerialize, ByteArraySerializer, OptionDeSerialize, OptionSerializer, SerializeHelper, Serializer, StringDeSerialize, StringSerializer}
import sss.openstar.message.payloads.NewContactMessage
import sss.openstar.util.SerializeByteString.{ByteStringDeSerialize, ByteStringSerializer}

object NewContactSerializer extends Serializer[NewContactMessage]{
  override def toBytes(t: NewContactMessage): Array[Byte] = {
    StringSerializer(t.invitor) ++
      StringSerializer(t.invitee) ++
      OptionSerializer(t.invitorAvatar)(ByteStringSerializer) ++
      StringSerializer(t.category) ++
      ByteArraySerializer(t.sig).toBytes
  }

  override def fromBytes(b: Array[Byte]): NewContactMessage = {
    // The field list here must mirror the write order in toBytes exactly, or fields are misread;
    // swapping the two leading strings would silently exchange invitor and invitee.
    val extracted = b.extract(StringDeSerialize,
      StringDeSerialize,
      OptionDeSerialize(ByteStringDeSerialize),
      StringDeSerialize,
      ByteArrayDeSerialize)

    // The fifth extracted value is raw bytes, so it is wrapped back into a Signature here.
    NewContactMessage(
      extracted._1,
      extracted._2,
      extracted._3,
      extracted._4,
      Signature(extracted._5)
    )
  }
}
