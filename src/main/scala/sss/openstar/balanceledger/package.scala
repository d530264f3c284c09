package sss.openstar

import java.io.{DataInputStream, DataOutputStream}
import java.util

import sss.openstar.balanceledger.serialize.TxIndexSerializer
import sss.openstar.contract.{Decumbrance, Encumbrance}
import sss.openstar.ledger._

package object balanceledger {

  /** Output `index` of the tx `txId`; equal by content. */
  case class TxIndex(txId: TxId, index: Int) {
    override def equals(o: Any): Boolean = o match {
      case TxIndex(id, i) => i == index && util.Arrays.equals(id, txId)
      case _ => false
    }
    override def hashCode: Int = util.Arrays.hashCode(txId) * 31 + index
  }

  case class TxOutput(amount: Long, encumbrance: Encumbrance)

  /** Spends the output at txIndex; amount must equal that output's amount. */
  case class TxInput(txIndex: TxIndex, amount: Long, sig: Decumbrance)

  trait Tx {
    val txId: TxId
    val ins: Seq[TxInput]
    val outs: Seq[TxOutput]
  }

  /** The id is fixed when the tx is made, so appending outputs keeps it. */
  case class StandardTx(ins: Seq[TxInput], outs: Seq[TxOutput], txId: TxId = newTxId()) extends Tx

  implicit class TxIndexTo(val t: TxIndex) extends AnyVal {
    def toBytes: Array[Byte] = TxIndexSerializer.toBytes(t)
  }
  implicit class TxIndexFrom(val bytes: Array[Byte]) extends AnyVal {
    def toTxIndex: TxIndex = TxIndexSerializer.fromBytes(bytes)
  }

  case class ConsumedUtxoChange(index: TxIndex, txId: TxId)

  /** Published after a balance ledger applies a tx at atHeight. */
  case class UtxoChanges(atHeight: Long, consumed: Seq[ConsumedUtxoChange], ledgerId: LedgerId) extends BusEvent

  private[balanceledger] def writeTxIndex(out: DataOutputStream, t: TxIndex): Unit = {
    out.bytes(t.txId)
    out.writeInt(t.index)
  }
  private[balanceledger] def readTxIndex(in: DataInputStream): TxIndex = TxIndex(in.bytes(), in.readInt())

  implicit class TxToBytes(val tx: Tx) extends AnyVal {
    def toBytes: Array[Byte] = writeBytes { out =>
      out.bytes(tx.txId)
      out.writeInt(tx.ins.size)
      tx.ins.foreach { i => writeTxIndex(out, i.txIndex); out.writeLong(i.amount); Encumbrances.writeDec(out, i.sig) }
      out.writeInt(tx.outs.size)
      tx.outs.foreach { o => out.writeLong(o.amount); out.bytes(Encumbrances.encToBytes(o.encumbrance)) }
    }
  }
  implicit class TxFromBytes(val bytes: Array[Byte]) extends AnyVal {
    def toTx: StandardTx = readBytes(bytes) { in =>
      val id = in.bytes()
      val ins = (0 until in.readInt()).map(_ => TxInput(readTxIndex(in), in.readLong(), Encumbrances.readDec(in)))
      val outs = (0 until in.readInt()).map(_ => TxOutput(in.readLong(), Encumbrances.encFromBytes(in.bytes())))
      StandardTx(ins, outs, id)
    }
  }
}
