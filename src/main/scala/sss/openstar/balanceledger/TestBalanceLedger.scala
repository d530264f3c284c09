/*
 * A test-only balance ledger: any tx without inputs is accepted, provided its first signature
 * resolves to a registered identity. The companion also has a helper that builds and signs such a
 * tx.
 */
package sss.openstar.balanceledger

import sss.db.Db
import sss.openstar.account.KeyFactory
import sss.openstar.ledger.Ledger.refuse
import sss.openstar.ledger.Signatures.FindPublicKeyFTxOpt
import sss.openstar.ledger._
import sss.openstar.{Currency, UniqueNodeIdentifier}

import scala.concurrent.{ExecutionContext, Future}

/** For tests: any registered identity may issue test currency with a signed tx of no inputs. */
class TestBalanceLedger[C <: Currency](ledgerId: LedgerId)
                                      (implicit db: Db, findKey: FindPublicKeyFTxOpt, keyFactory: KeyFactory)
  extends BalanceLedger[C](ledgerId) {

  override protected def issue(tx: Tx, signer: Option[UniqueNodeIdentifier], height: Long): Unit =
    // No limit on amount or output count is checked here. The base ledger has already required
    // each output to be positive.
    if (signer.isEmpty) refuse("A test currency tx must be signed by a registered identity")
}

object TestBalanceLedger {
  def apply[C <: Currency](ledgerId: LedgerId, findPublicKeyFTxOpt: FindPublicKeyFTxOpt, keysFactoryLookup: KeyFactory)
                          (implicit db: Db): TestBalanceLedger[C] =
    new TestBalanceLedger[C](ledgerId)(db, findPublicKeyFTxOpt, keysFactoryLookup)

  /** A signed tx that creates `out` from nothing. */
  def createTestCurrencyTx(txSigMaker: TxSigMaker, out: TxOutput, ledgerId: LedgerId)
                          (implicit ec: ExecutionContext): Future[LedgerItem] = {
    val tx = StandardTx(Seq.empty, Seq(out))
    // Signs the tx's bytes with txSigMaker and wraps the result as a ledger item for ledgerId.
    Signatures.signedItem(ledgerId, tx.txId, txSigMaker, tx.toBytes)
  }
}
