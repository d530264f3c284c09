package sss.openstar.identityledger

import sss.db.FutureTx
import sss.openstar.account.{KeyFactory, NodeIdentity}
import sss.openstar.ledger.Signatures.FindPublicKeyFTxOpt
import sss.openstar.ledger._

import scala.concurrent.{ExecutionContext, Future}

/** Ledger items signed by one identity with the ledger base's signature groups (see ledger.Signatures). */
object LedgerSignatures {

  def signedItem(ledgerId: LedgerId, nodeIdentity: NodeIdentity, txBytes: Array[Byte])
                (implicit ec: ExecutionContext): Future[LedgerItem] =
    Signatures.signedItem(ledgerId, newTxId(), Signatures.txSigMaker(nodeIdentity), txBytes)

  /** The identities whose signatures verify. */
  def signers(entry: SignedTxEntry)(implicit findKey: FindPublicKeyFTxOpt, keyFactory: KeyFactory): FutureTx[Seq[String]] =
    FutureTx.sequence(entry.signatures.map(Signatures.verifiedSigner(_, entry.txEntryBytes))) map (_.flatten)
}
