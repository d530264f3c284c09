/*
 * Converts a contact-completion message to bytes and back. toBytes writes six fields in a fixed
 * order: invitor, optional invitor avatar, invitee, the two category strings, then the optional
 * invitee avatar. fromBytes reads them in the same order and passes them by position to the
 * constructor, so any added or reordered field must change both methods.
 */
package sss.openstar.message.payloads.serialize

import sss.ancillary.Serialize._
import sss.openstar.message.payloads._
import sss.openstar.util.SerializeByteString._

object CompletedNewContactSerializer extends Serializer[CompletedNewContactMessage] {
  override def toBytes(t: CompletedNewContactMessage): Array[Byte] = {
    StringSerializer(t.invitor) ++
      OptionSerializer(t.invitorAvatar, ByteStringSerializer) ++
      StringSerializer(t.invitee) ++
      StringSerializer(t.invitorCategory) ++
      StringSerializer(t.inviteeCategory)  ++
      OptionSerializer(t.inviteeAvatar, ByteStringSerializer).toBytes
  }

  override def fromBytes(b: Array[Byte]): CompletedNewContactMessage =
       (CompletedNewContactMessage.apply _)
          .tupled(b.extract(
            StringDeSerialize,
            OptionDeSerialize(ByteStringDeSerialize),
            StringDeSerialize,
            StringDeSerialize,
            StringDeSerialize,
            OptionDeSerialize(ByteStringDeSerialize)
          ))
}
