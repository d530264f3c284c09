package sss.openstar.balanceledger

import sss.db.Db
import sss.openstar.account.KeyFactory
import sss.openstar.contract.{CoinbaseValidator, SingleIdentityEnc}
import sss.openstar.ledger.Ledger.refuse
import sss.openstar.ledger.LedgerId
import sss.openstar.ledger.Signatures.FindPublicKeyFTxOpt
import sss.openstar.{Currency, UniqueNodeIdentifier}

/**
 * Also accepts coinbase txs: a quorum candidate may issue up to the inflation rate per block to
 * itself, spendable spendDelayBlocks after the block.
 */
class CoinbaseBalanceLedger[C <: Currency](ledgerId: LedgerId, validator: CoinbaseValidator)
                                          (implicit db: Db, findKey: FindPublicKeyFTxOpt, keyFactory: KeyFactory)
  extends BalanceLedger[C](ledgerId) {

  override protected def issue(tx: Tx, signer: Option[UniqueNodeIdentifier], height: Long): Unit = {
    val minter = signer.filter(validator.candidates().contains).getOrElse(refuse("Only a quorum member may mint"))
    if (tx.outs.map(_.amount).sum > validator.inflationRatePerBlock) refuse("Coinbase exceeds the inflation rate")
    tx.outs.foreach {
      case TxOutput(_, SingleIdentityEnc(`minter`, from)) if from >= height + validator.spendDelayBlocks =>
      case _ => refuse("Coinbase outputs must go to the minter after the spend delay")
    }
  }
}

object CoinbaseBalanceLedger {
  def apply[C <: Currency](ledgerId: LedgerId, validator: CoinbaseValidator,
                           findPublicKeyFTxOpt: FindPublicKeyFTxOpt, keysFactoryLookup: KeyFactory)
                          (implicit db: Db): CoinbaseBalanceLedger[C] =
    new CoinbaseBalanceLedger[C](ledgerId, validator)(db, findPublicKeyFTxOpt, keysFactoryLookup)
}
