/*
 * Defines the balance ledger's tx model. Outputs carry an amount and a spending rule. Inputs point
 * at an earlier output through a TxIndex, and a tx groups both under an id. TxIndex compares its
 * byte-array id by content, so it can act as a map or set key. The implicit classes turn a TxIndex
 * or a whole Tx into bytes and back. toTx reads the fields in the order toBytes writes them (id,
 * inputs, outputs), so the two must change together.
 */
package sss.openstar

import java.util

import sss.ancillary.Serialize._
import sss.openstar.balanceledger.serialize.TxIndexSerializer
import sss.openstar.contract.{Decumbrance, Encumbrance}
import sss.openstar.ledger._

package object balanceledger {

  /** Output `index` of the tx `txId`; equal by content. */
  case class TxIndex(txId: TxId, index: Int) {
    /**
     * Arrays compare by reference, so the id is compared with Arrays.equals. Two TxIndex values
     * built from separate copies of the same id bytes are therefore equal.
     */
    override def equals(o: Any): Boolean = o match {
      case TxIndex(id, i) => i == index && util.Arrays.equals(id, txId)
      case _ => false
    }
    /**
     * This hash agrees with equals: the same id bytes and index give the same hash, so the type
     * works as a hash key.
     */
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

  implicit class TxToBytes(val tx: Tx) extends AnyVal {
    def toBytes: Array[Byte] =
      // Each input is written as its serialized TxIndex, then the amount, then the decumbrance
      // from Encumbrances.writeDec. Each output is written as its amount followed by its
      // encumbrance bytes.
      ByteArraySerializer(tx.txId) ++
        SequenceSerializer(tx.ins.map(i =>
          ByteArraySerializer(i.txIndex.toBytes) ++ LongSerializer(i.amount) ++ Encumbrances.writeDec(i.sig))) ++
        SequenceSerializer(tx.outs.map(o =>
          LongSerializer(o.amount) ++ ByteArraySerializer(Encumbrances.encToBytes(o.encumbrance)))).toBytes
  }
  implicit class TxFromBytes(val bytes: Array[Byte]) extends AnyVal {
    def toTx: StandardTx = {
      val (id, ins, outs) = bytes.extract(
        ByteArrayDeSerialize,
        SequenceDeSerialize { b =>
          // The decumbrance is read back with ByteDeSerialize and handed to readDec, so it must
          // match what writeDec produced.
          val (index, amount, dec) = b.extract(ByteArrayDeSerialize(_.toTxIndex), LongDeSerialize, ByteDeSerialize)
          TxInput(index, amount, Encumbrances.readDec(dec))
        },
        SequenceDeSerialize(b => TxOutput.tupled(b.extract(LongDeSerialize, ByteArrayDeSerialize(Encumbrances.encFromBytes)))))
      // Passing the stored id keeps the id the tx was written with, instead of the fresh one the
      // default would make.
      StandardTx(ins, outs, id)
    }
  }
}
