package sss.openstar.balanceledger.serialize

import sss.ancillary.Serialize.Serializer
import sss.openstar.balanceledger.{TxIndex, readTxIndex, writeTxIndex}
import sss.openstar.ledger.{readBytes, writeBytes}

object TxIndexSerializer extends Serializer[TxIndex] {
  override def toBytes(t: TxIndex): Array[Byte] = writeBytes(writeTxIndex(_, t))
  override def fromBytes(b: Array[Byte]): TxIndex = readBytes(b)(readTxIndex)
}
