/*
 * Converts a TxIndex to bytes as the id array followed by the int index, and decodes those bytes
 * in the same order.
 */
package sss.openstar.balanceledger.serialize

import sss.ancillary.Serialize._
import sss.openstar.balanceledger.TxIndex

object TxIndexSerializer extends Serializer[TxIndex] {
  override def toBytes(t: TxIndex): Array[Byte] = (ByteArraySerializer(t.txId) ++ IntSerializer(t.index)).toBytes
  override def fromBytes(b: Array[Byte]): TxIndex = (TxIndex.apply _).tupled(b.extract(ByteArrayDeSerialize, IntDeSerialize))
}
