package sss.openstar.balanceledger

import sss.db.{Db, FutureTx}
import sss.openstar.account.KeyFactory
import sss.openstar.contract.Encumbrance
import sss.openstar.identityledger.IdentityServiceQuery
import sss.openstar.ledger.Ledger.refuse
import sss.openstar.ledger.LedgerId
import sss.openstar.ledger.Signatures.FindPublicKeyFTxOpt
import sss.openstar.{Currency, UniqueNodeIdentifier}

/**
 * A ledger of a currency held on an outside chain: the oracle owners issue deposits, and an output
 * with OracleWithdrawEncumbrance leaves the ledger (no one can spend it here).
 */
class OracleBalanceLedger[C <: Currency](ledgerId: LedgerId, ownersLookup: () => Set[UniqueNodeIdentifier])
                                        (implicit db: Db, findKey: FindPublicKeyFTxOpt, keyFactory: KeyFactory)
  extends BalanceLedger[C](ledgerId) {

  override protected def issue(tx: Tx, signer: Option[UniqueNodeIdentifier], height: Long): Unit =
    if (!signer.exists(ownersLookup().contains)) refuse("Only an oracle owner may issue")
}

object OracleBalanceLedger {

  /** Pays out on the outside chain according to exitInstructions. */
  case class OracleWithdrawEncumbrance(exitInstructions: String) extends Encumbrance

  def apply[C <: Currency](ledgerId: LedgerId, keysFactoryLookup: KeyFactory, db: Db,
                           identityService: IdentityServiceQuery, ownersLookup: () => Set[UniqueNodeIdentifier],
                           globalTableNameTag: String): OracleBalanceLedger[C] = {
    val findKey: FindPublicKeyFTxOpt = (id, tag) => FutureTx.unit(identityService.accountOpt(id, tag).map(_.typedPublicKey))
    new OracleBalanceLedger[C](ledgerId, ownersLookup)(db, findKey, keysFactoryLookup)
  }
}
