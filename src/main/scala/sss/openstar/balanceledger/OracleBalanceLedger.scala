package sss.openstar.balanceledger

import sss.db.Db
import sss.openstar.account.KeyFactory
import sss.openstar.contract.{Decumbrance, Encumbrance, SpendContext}
import sss.openstar.identityledger.IdentityService
import sss.openstar.ledger.Ledger.refuse
import sss.openstar.ledger.LedgerId
import sss.openstar.ledger.Signatures.FindPublicKeyFTxOpt
import sss.openstar.{Currency, UniqueNodeIdentifier}

/** A ledger of a currency held on an outside chain: the oracle owners issue the deposits. */
class OracleBalanceLedger[C <: Currency](ledgerId: LedgerId, ownersLookup: () => Set[UniqueNodeIdentifier])
                                        (implicit db: Db, findKey: FindPublicKeyFTxOpt, keyFactory: KeyFactory)
  extends BalanceLedger[C](ledgerId) {

  override protected def issue(tx: Tx, signer: Option[UniqueNodeIdentifier], height: Long): Unit =
    if (!signer.exists(ownersLookup().contains)) refuse("Only an oracle owner may issue")
}

object OracleBalanceLedger {

  /** Pays out on the outside chain according to exitInstructions; no one can spend it here. */
  case class OracleWithdrawEncumbrance(exitInstructions: String) extends Encumbrance {
    override def decumber(params: Seq[Array[Byte]], context: SpendContext, decumbrance: Decumbrance): Boolean = false
  }

  def apply[C <: Currency](ledgerId: LedgerId, keysFactoryLookup: KeyFactory, db: Db,
                           identityService: IdentityService, ownersLookup: () => Set[UniqueNodeIdentifier],
                           globalTableNameTag: String): OracleBalanceLedger[C] =
    new OracleBalanceLedger[C](ledgerId, ownersLookup)(db, identityService.findPublicKeyFTxOpt, keysFactoryLookup)
}
