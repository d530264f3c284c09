package sss.openstar.ledger

import scala.language.implicitConversions

/** One signed tx entry addressed to a ledger; what a chain's tx writer accepts. */
case class LedgerItem(ledgerId: LedgerId, txId: TxId, txEntryBytes: Array[Byte])

/** Several items sent and committed together. */
case class SeqLedgerItem(items: Seq[LedgerItem])

object SeqLedgerItem {
  def apply(item: LedgerItem): SeqLedgerItem = SeqLedgerItem(Seq(item))
  implicit def fromLedgerItem(item: LedgerItem): SeqLedgerItem = SeqLedgerItem(item)
}

/**
 * The tx bytes plus its signatures: one group per signer (or per tx input), each group a list of
 * byte params (e.g. signature, then a secret). No signatures means an unsigned entry.
 */
case class SignedTxEntry(txEntryBytes: Array[Byte], signatures: Seq[Seq[Array[Byte]]] = Seq.empty) {
  def toBytes: Array[Byte] = writeBytes { out =>
    out.bytes(txEntryBytes)
    out.writeInt(signatures.size)
    signatures.foreach { s => out.writeInt(s.size); s.foreach(out.bytes) }
  }
}
