/*
 * A balance ledger that also permits minting. A tx without inputs passes only if it has exactly
 * one output. The CoinbaseValidator must also accept that output's amount and encumbrance, given
 * the height and the first signer.
 */
package sss.openstar.balanceledger

import sss.db.Db
import sss.openstar.account.KeyFactory
import sss.openstar.contract.{CoinbaseValidator, SpendContext}
import sss.openstar.ledger.Ledger.refuse
import sss.openstar.ledger.LedgerId
import sss.openstar.ledger.Signatures.FindPublicKeyFTxOpt
import sss.openstar.{Currency, UniqueNodeIdentifier}

/** Also accepts coinbase txs: a tx of no inputs whose single output the validator accepts. */
class CoinbaseBalanceLedger[C <: Currency](ledgerId: LedgerId, validator: CoinbaseValidator)
                                          (implicit db: Db, findKey: FindPublicKeyFTxOpt, keyFactory: KeyFactory)
  extends BalanceLedger[C](ledgerId) {

  override protected def issue(tx: Tx, signer: Option[UniqueNodeIdentifier], height: Long): Unit = {
    val valid = tx.outs match {
      case Seq(out) => validator.isValid(SpendContext(height, signer), out.amount, out.encumbrance)
      // Zero or several outputs are refused outright, without consulting the validator.
      case _ => false
    }
    if (!valid) refuse("Invalid coinbase: one output of the block's inflation, by a quorum member to itself after the spend delay")
  }
}

object CoinbaseBalanceLedger {
  def apply[C <: Currency](ledgerId: LedgerId, validator: CoinbaseValidator,
                           findPublicKeyFTxOpt: FindPublicKeyFTxOpt, keysFactoryLookup: KeyFactory)
                          (implicit db: Db): CoinbaseBalanceLedger[C] =
    // Takes the key lookups explicitly and passes them as the constructor's implicit arguments.
    new CoinbaseBalanceLedger[C](ledgerId, validator)(db, findPublicKeyFTxOpt, keysFactoryLookup)
}
