package sss.openstar.balanceledger

import java.util

import sss.db._
import sss.db.ops.DbOps._
import sss.openstar.account.KeyFactory
import sss.openstar.contract.SpendContext
import sss.openstar.ledger.Ledger.refuse
import sss.openstar.ledger.Signatures.{FindPublicKeyFTxOpt, verifiedSigner}
import sss.openstar.ledger._
import sss.openstar.{BusEvent, Currency, UniqueNodeIdentifier}

import scala.util.Try

/** Read side of a balance ledger: an owner's spendable unspent outputs at a height. */
trait BalanceLedgerQuery[C <: Currency] {
  val ledgerId: LedgerId
  def balance(owner: UniqueNodeIdentifier, atHeight: Long): Long
  def unspent(owner: UniqueNodeIdentifier, atHeight: Long): Seq[(TxIndex, TxOutput)]
}

/**
 * A UTXO ledger. A tx is applied only when every input names an unspent output of the same amount,
 * the signature group at the input's position is by a registered key of an identity the output's
 * encumbrance lets spend at this height, and the outputs (each positive) don't exceed the inputs.
 * A tx without inputs issues new coin, which only the subclasses allow (see `issue`).
 */
abstract class BalanceLedger[C <: Currency](val ledgerId: LedgerId)
                                           (implicit db: Db, findKey: FindPublicKeyFTxOpt, keyFactory: KeyFactory)
  extends Ledger with BalanceLedgerQuery[C] {

  private val utxos = db.table("utxo")
  private def at(i: TxIndex) = where("ledger_id" -> ledgerId.id, "tx_id" -> i.txId, "idx" -> i.index)
  private def spendable(owner: String, atHeight: Long) =
    where("ledger_id" -> ledgerId.id, "owner" -> owner) and where("spendable_from <= ?", Seq(atHeight))

  /** Checks a tx with no inputs, signed by `signer`, at `height`; refuses by throwing. */
  protected def issue(tx: Tx, signer: Option[UniqueNodeIdentifier], height: Long): Unit =
    refuse("A tx must spend at least one input")

  override def apply(item: LedgerItem, height: Long): FutureTx[Seq[BusEvent]] = FutureTx.unit {
    val entry = Try(item.txEntryBytes.toSignedTxEntry).getOrElse(refuse("Unreadable tx entry"))
    val tx = Try(entry.txEntryBytes.toTx).getOrElse(refuse("Unreadable tx"))
    if (!util.Arrays.equals(tx.txId, item.txId)) refuse("The item's txId is not the tx's id")
    if (tx.outs.exists(_.amount <= 0)) refuse("Every output amount must be positive")
    if (tx.ins.map(_.txIndex).distinct.size != tx.ins.size) refuse("The tx spends an input twice")
    (entry, tx)
  } flatMap { case (entry, tx) =>
    for {
      signers <- FutureTx.sequence(entry.signatures.map(verifiedSigner(_, entry.txEntryBytes)))
      existing <- utxos.find(where("ledger_id" -> ledgerId.id, "tx_id" -> tx.txId))
      rows <- FutureTx.sequence(tx.ins.map(in => utxos.find(at(in.txIndex))))
      _ = {
        if (existing.isDefined) refuse("This tx was applied already")
        def total(amounts: Seq[Long]) = Try(amounts.foldLeft(0L)(Math.addExact)).getOrElse(refuse("The amounts overflow"))
        val outTotal = total(tx.outs.map(_.amount))
        if (tx.ins.isEmpty) issue(tx, signers.headOption.flatten, height)
        else {
          tx.ins.zip(rows).zipWithIndex.foreach { case ((in, rowOpt), i) =>
            val row = rowOpt.getOrElse(refuse(s"Input $i: no unspent output at ${in.txIndex.index} of that tx"))
            if (row.long("amount") != in.amount) refuse(s"Input $i: amount ${in.amount} is not the output's ${row.long("amount")}")
            val enc = Encumbrances.encFromBytes(row.arrayByte("enc"))
            val group = entry.signatures.lift(i).getOrElse(Seq.empty)
            if (!enc.decumber(group, SpendContext(height, signers.lift(i).flatten), in.sig)) refuse(s"Input $i: the signature does not satisfy the output's encumbrance")
          }
          val inTotal = total(tx.ins.map(_.amount))
          if (outTotal > inTotal) refuse(s"Outputs ($outTotal) exceed inputs ($inTotal)")
        }
      }
      _ <- FutureTx.sequence(tx.ins.map(in => utxos.delete(at(in.txIndex))))
      _ <- FutureTx.sequence(tx.outs.zipWithIndex.map { case (out, i) =>
        val (owner, from) = Encumbrances.spender(out.encumbrance)
        utxos.insert(Map("ledger_id" -> ledgerId.id, "tx_id" -> tx.txId, "idx" -> i, "amount" -> out.amount,
          "enc" -> Encumbrances.encToBytes(out.encumbrance), "owner" -> owner, "spendable_from" -> from,
          "created_height" -> height))
      })
    } yield Seq(UtxoChanges(height, tx.ins.map(in => ConsumedUtxoChange(in.txIndex, tx.txId)), ledgerId))
  }

  override def balance(owner: UniqueNodeIdentifier, atHeight: Long): Long =
    db.select("SELECT SUM(amount) AS total FROM utxo").find(spendable(owner, atHeight))
      .map(_.flatMap(_.bigDecimalOpt("total")).fold(0L)(_.longValue)).dbRunSyncGet

  override def unspent(owner: UniqueNodeIdentifier, atHeight: Long): Seq[(TxIndex, TxOutput)] =
    utxos.filter(spendable(owner, atHeight).orderBy(OrderAsc("created_height"))).dbRunSyncGet.map { r =>
      TxIndex(r.arrayByte("tx_id"), r.int("idx")) -> TxOutput(r.long("amount"), Encumbrances.encFromBytes(r.arrayByte("enc")))
    }
}
