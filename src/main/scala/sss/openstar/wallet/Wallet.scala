/*
 * Builds spending txs from one owner's unspent outputs and keeps track of which outputs are
 * already taken. createTx reads unspent outputs from the ledger query at the current height and
 * skips those held by an earlier createTx. It takes the shortest prefix that covers the amount and
 * holds those outputs until height plus numBlocksToLive. release clears the holds on a tx's
 * inputs, and holds on outputs that are no longer unspent are dropped on the next createTx. Client
 * balances go through a lazily built ClientWallet that uses the same implicit Db.
 */
package sss.openstar.wallet

import sss.db.Db
import sss.openstar.balanceledger._
import sss.openstar.contract.{Encumbrance, SingleIdentityDec, SingleIdentityEnc}
import sss.openstar.ledger.LedgerId
import sss.openstar.schemamigration.SqlSchemaNames.ColumnNames.{amountCol, clientCol}
import sss.openstar.util.{Amount, AmountBuilder}
import sss.openstar.wallet.ClientWallet.ClientBalance
import sss.openstar.{Currency, UniqueNodeIdentifier}

import scala.collection.concurrent.TrieMap
import scala.util.Try

object Wallet {
  case class CreditTooLow(msg: String) extends Exception(msg)
  /** Pay `amount` to `to`. */
  case class Payment(to: UniqueNodeIdentifier, amount: Long, numBlocksToLive: Int)
  /** Spend `amount` into `outs`. */
  case class Transfer(amount: Long, numBlocksToLive: Int, outs: Seq[TxOutput])
}

/**
 * One owner's unspent outputs on one balance ledger. Outputs put into a tx by createTx are held
 * back from later createTx calls for numBlocksToLive blocks, or until the tx is refused.
 */
class Wallet[+C <: Currency](val walletOwner: UniqueNodeIdentifier,
                             ledgerQuery: BalanceLedgerQuery[C],
                             currentHeight: () => Long)
                            (implicit amountBuilder: AmountBuilder[C], private[wallet] val db: Db) {

  import Wallet._

  val ledgerId: LedgerId = ledgerQuery.ledgerId
  private[wallet] lazy val clientWallet = new ClientWallet(walletOwner)
  /**
   * Maps each held input to the last height at which it stays held. It is a TrieMap because
   * release changes it outside the synchronized block.
   */
  private val heldUntil = TrieMap[TxIndex, Long]()

  def amount(value: Long): Amount = amountBuilder(value)

  def currentBlockHeight(): Long = currentHeight()

  /**
   * Balance at the current height, with any ledger error caught in the Try.
   */
  def balance(): Try[Amount] = Try(amount(ledgerQuery.balance(walletOwner, currentBlockHeight())))

  /** Inputs of the owner that cover `amount`, with any change back to the owner; the caller appends the payment. */
  def createTx(amount: Amount, numBlocksToLive: Int): Try[Tx] = Try {
    val height = currentBlockHeight()
    // Reading unspent outputs and updating holds under the wallet's lock keeps two concurrent
    // createTx calls from taking the same output.
    synchronized {
      val unspent = ledgerQuery.unspent(walletOwner, height)
      // Forgets holds on outputs that are no longer unspent, so the map does not keep growing with
      // spent outputs.
      heldUntil.keySet.diff(unspent.map(_._1).toSet).foreach(heldUntil.remove)
      // A hold ending at height h still blocks the output at h; the output is free again from h+1.
      val free = unspent.filterNot { case (i, _) => heldUntil.get(i).exists(_ >= height) }
      // Running totals decide how many outputs to take. For example, free amounts 40, 30, 50 and a
      // need of 60 give totals 40, 70, 120; the first total reaching 60 is at index 1, so the
      // first two outputs are taken, in the ledger's order. An amount of 0 takes one output, and
      // an empty or too small set throws CreditTooLow.
      val taken = free.scanLeft(0L)(_ + _._2.amount).tail.indexWhere(_ >= amount.value) match {
        case -1 => throw CreditTooLow(s"$walletOwner has ${free.map(_._2.amount).sum}, needs ${amount.value}")
        case n => free.take(n + 1)
      }
      taken.foreach { case (i, _) => heldUntil.put(i, height + numBlocksToLive) }
      // Taking 70 for 60 leaves change of 10, which goes back to the owner as an output; an exact
      // cover adds no output.
      val change = taken.map(_._2.amount).sum - amount.value
      StandardTx(
        taken.map { case (i, o) => TxInput(i, o.amount, SingleIdentityDec) },
        if (change > 0) Seq(TxOutput(change, encumberToIdentity())) else Seq.empty)
    }
  }

  /**
   * Lets the inputs of a refused or failed tx be picked again by the next createTx.
   */
  private[wallet] def release(tx: Tx): Unit = tx.ins.foreach(i => heldUntil.remove(i.txIndex))

  def output(amount: Amount, enc: Encumbrance): TxOutput = TxOutput(amount.value, enc)

  def appendOutputs(tx: Tx, outs: TxOutput*): Tx = StandardTx(tx.ins, tx.outs ++ outs, tx.txId)

  /**
   * With the defaults, the output is locked to this owner from height 0.
   */
  def encumberToIdentity(atBlockHeight: Long = 0, someoneElse: UniqueNodeIdentifier = walletOwner): Encumbrance =
    SingleIdentityEnc(someoneElse, atBlockHeight)

  def clientBalance(client: String): Option[Amount] = clientWallet.balance(client).map(amount)

  /**
   * Pages through client rows from startIndex, pageSize at a time, turning each stored amount into
   * an Amount.
   */
  def clientBalances(startIndex: Long, pageSize: Int): Seq[ClientBalance] =
    clientWallet.listClients(startIndex, pageSize).map { r =>
      ClientBalance(ledgerId, walletOwner, r.string(clientCol), amount(r.long(amountCol)))
    }

  def clientBalanceTotal: Amount = amount(clientWallet.total)
}
