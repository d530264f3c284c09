/*
 * Wraps identity ledger and system ledger txs into LedgerItems signed by a node identity, with
 * each item addressed to its ledger's id.
 */
package sss.openstar.controller

import sss.openstar.account.NodeIdentity
import sss.openstar.identityledger.{IdentityLedger, IdentityLedgerTx, LedgerSignatures}
import sss.openstar.ledger.LedgerItem
import sss.openstar.systemledger.{SystemLedger, SystemLedgerTx}

import scala.concurrent.{ExecutionContext, Future}

object Utils {

  /** The tx signed once by the identity's default signer, addressed to the identity ledger. */
  def simplySignedIdentityLedgerItem(nodeIdentity: NodeIdentity, tx: IdentityLedgerTx)
                                    (implicit ec: ExecutionContext): Future[LedgerItem] =
    LedgerSignatures.signedItem(IdentityLedger.ledgerId, nodeIdentity, tx.toBytes)

  /**
   * A curried form, usable as a function of the tx. DummyImplicit keeps its erased signature
   * distinct from the two-argument overload, which would otherwise erase to the same parameters.
   */
  def simplySignedIdentityLedgerItem(nodeIdentity: NodeIdentity)(tx: IdentityLedgerTx)
                                    (implicit ec: ExecutionContext, d: DummyImplicit): Future[LedgerItem] =
    simplySignedIdentityLedgerItem(nodeIdentity, tx)

  def signedSystemLedgerItem(nodeIdentity: NodeIdentity, tx: SystemLedgerTx)
                            (implicit ec: ExecutionContext): Future[LedgerItem] =
    LedgerSignatures.signedItem(SystemLedger.ledgerId, nodeIdentity, tx.toBytes)
}
