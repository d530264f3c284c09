/*
 * Binary serializers for an encrypted message and its parts: the bounty, the per-receiver session
 * keys, the plaintext body and the attachment metadata. Each toBytes writes fields in a fixed
 * order, and the matching fromBytes extracts them in that order into the case class constructor. A
 * nested value is first turned into bytes by its own serializer and then written as one byte-array
 * field, so the outer reader can hand that field to the inner fromBytes.
 */
package sss.openstar.message.payloads.serialize

import sss.ancillary.Serialize._
import sss.openstar.account.serialize.NodeIdTagSerializer
import sss.openstar.balanceledger.{TxIndexFrom, TxIndexTo}
import sss.openstar.crypto.{AESDetails, CBCEncryption}
import sss.openstar.message.payloads.MessageEcryption._
import sss.openstar.util.SerializeByteString.{ByteStringDeSerialize, ByteStringSerializer}

object EmbeddedBountySerializer extends Serializer[EmbeddedBounty] {

  override def toBytes(t: EmbeddedBounty): Array[Byte] =
    // Two longs come first, then the bounty address as one byte array, which fromBytes turns back
    // into an address with toTxIndex.
    LongSerializer(t.amountOfBounty) ++
      LongSerializer(t.bountyReturnBlockHeight) ++
      ByteArraySerializer(t.addrOfBounty.toBytes).toBytes

  override def fromBytes(b: Array[Byte]): EmbeddedBounty = (EmbeddedBounty.apply _)
    .tupled(b.extract(LongDeSerialize,
      LongDeSerialize,
      ByteArrayDeSerialize(_.toTxIndex)))
}

object MessageEncryptionSerializer extends Serializer[EncryptedMessage] {
  override def toBytes(m: EncryptedMessage): Array[Byte] = {

    // When a bounty is present, its serialized bytes are wrapped as a single byte array, which is
    // why fromBytes nests EmbeddedBountySerializer.fromBytes inside ByteArrayDeSerialize.
    OptionSerializer(m.bountyOpt,( b:EmbeddedBounty) => ByteArraySerializer(
       EmbeddedBountySerializer.toBytes(b))) ++
      ByteArraySerializer(NodeIdTagSerializer.toBytes(m.author)) ++
      SequenceSerializer(m.receivers.map(EncryptedSessionKeySerializer.toBytes)) ++
      ByteStringSerializer(m.encrypted) ++
      StringSerializer(m.iv.asString) ++
      ByteArraySerializer(m.guid.value) ++
      SequenceSerializer(m.childGuids.map(g => ByteArraySerializer(g.value))).toBytes
  }

  /**
   * Extracts seven fields in exactly the order toBytes wrote them, because a change in order or
   * count would misread every later field.
   */
  override def fromBytes(b: Array[Byte]): EncryptedMessage =
    (EncryptedMessage.apply _).tupled(b.extract(
      OptionDeSerialize(ByteArrayDeSerialize(EmbeddedBountySerializer.fromBytes)),
      ByteArrayDeSerialize(NodeIdTagSerializer.fromBytes),
      SequenceDeSerialize(EncryptedSessionKeySerializer.fromBytes),
      ByteStringDeSerialize,
      StringDeSerialize(CBCEncryption.initVector),
      ByteArrayDeSerialize(new sss.ancillary.Guid(_)),
      // each child guid was written as its own length-prefixed byte array
      SequenceDeSerialize(_.extract(
        ByteArrayDeSerialize(new sss.ancillary.Guid(_)))
      )
      )
    )
}

object MessageAttachmentsSerializer extends Serializer[MessageAttachments] {
  override def toBytes(t: MessageAttachments): Array[Byte] = {

    // The provider name comes first, then each AttachmentDetails as one element, then the raw AES
    // key bytes, which fromBytes wraps back into AESEncodedKey.
    StringSerializer(t.attachmentProvider) ++
      SequenceSerializer(t.attachmentDetails.map { ad =>
        AttachmentDetailsSerializer.toBytes(ad)
      }) ++
      ByteArraySerializer(t.key.value).toBytes
  }
  override def fromBytes(b: Array[Byte]): MessageAttachments = (MessageAttachments.apply _).tupled(
    b.extract(
      StringDeSerialize,
      SequenceDeSerialize(AttachmentDetailsSerializer.fromBytes),
      ByteArrayDeSerialize(AESDetails.AESEncodedKey)
    )
  )

}

object AttachmentDetailsSerializer extends Serializer[AttachmentDetails] {
  override def toBytes(ad: AttachmentDetails): Array[Byte] = {
    StringSerializer(ad.name) ++
      StringSerializer(ad.mimeType) ++
      LongSerializer(ad.size).toBytes
  }

  override def fromBytes(b: Array[Byte]): AttachmentDetails = (AttachmentDetails.apply _).tupled(b.extract(
    StringDeSerialize,
    StringDeSerialize,
    LongDeSerialize
  ))
}

object BodyToBeEncryptedSerializer extends Serializer[BodyToBeEncrypted] {

  /**
   * When attachments are present, they are serialized and wrapped as one byte array, matching how
   * fromBytes unwraps them.
   */
  override def toBytes(t: BodyToBeEncrypted): Array[Byte] = {
    (StringSerializer(t.text) ++
      ByteArraySerializer(t.secret) ++
      OptionSerializer(t.attachmentsOpt, (a: MessageAttachments) => ByteArraySerializer(MessageAttachmentsSerializer.toBytes(a)))).toBytes

  }

  override def fromBytes(b: Array[Byte]): BodyToBeEncrypted =
    (BodyToBeEncrypted.apply _).tupled(b.extract(
      StringDeSerialize,
      ByteArrayDeSerialize,
      OptionDeSerialize(ByteArrayDeSerialize(MessageAttachmentsSerializer.fromBytes))))

}

object EncryptedSessionKeySerializer extends Serializer[EncryptedSessionKey] {

  /**
   * The identity is nested as a byte array through NodeIdTagSerializer, followed by the IV and the
   * encrypted key as byte strings.
   */
  override def toBytes(e: EncryptedSessionKey): Array[Byte] = {
    ByteArraySerializer(NodeIdTagSerializer.toBytes(e.identity)) ++
      ByteStringSerializer(e.iv) ++
      ByteStringSerializer(e.encryptedSessionKey).toBytes
  }

  override def fromBytes(b: Array[Byte]): EncryptedSessionKey = (EncryptedSessionKey.apply _).tupled(b.extract(
    ByteArrayDeSerialize(NodeIdTagSerializer.fromBytes),
    ByteStringDeSerialize,
    ByteStringDeSerialize
  ))

}
