/*
 * Encodes a quorum member addition as three fields: the add-node transaction as bytes, the
 * required signer names, and a map of collected signatures keyed by name. It decodes them by
 * reading the same three fields in the same order.
 */
package sss.openstar.message.payloads.serialize

import sss.ancillary.Serialize.{ByteArrayDeSerialize, ByteArraySerializer, MapDeSerialize, MapSerializer, SequenceDeSerialize, SequenceSerializer, SerializeHelper, Serializer, StringDeSerialize, StringSerializer}
import sss.openstar.message.payloads.NewQuorumMemberMessage
import sss.openstar.quorumledger.{AddNodeFromBytes, AddNodeToBytes}

object NewQuorumMemberSerializer extends Serializer[NewQuorumMemberMessage] {

  override def toBytes(m: NewQuorumMemberMessage): Array[Byte] = {
      // The required signers are a set written as a sequence, so their order in the bytes follows
      // the set's iteration order.
      ByteArraySerializer(m.tx.toBytes) ++
      SequenceSerializer(
        m.requiredSigs.toSeq.map(StringSerializer)) ++
      MapSerializer(m.sigs)(StringSerializer, ByteArraySerializer).toBytes
  }

  override def fromBytes(b: Array[Byte]): NewQuorumMemberMessage = {
    val extracted = b.extract(
      ByteArrayDeSerialize(_.toAddNode),
      SequenceDeSerialize(_.extract(StringDeSerialize)),
      MapDeSerialize(_.extract(StringDeSerialize), _.extract(ByteArrayDeSerialize)))

    // toSet turns the decoded sequence back into a set, which drops any repeated names.
    NewQuorumMemberMessage(extracted._1,
      extracted._2.toSet,
      extracted._3)
  }
}
