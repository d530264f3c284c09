package sss.openstar.ledger

import java.nio.charset.StandardCharsets.UTF_8

import sss.db.FutureTx
import sss.openstar.UniqueNodeIdentifier
import sss.openstar.account.Ops.MakeTxSigMaker
import sss.openstar.account.{KeyFactory, NodeIdentity, TypedPublicKey}

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

/**
 * A tx signature is the group Seq(nodeId, tag, signature of sha256(txEntryBytes)) followed by any
 * extra params (e.g. a secret).
 */
object Signatures {

  type FindPublicKeyFTxOpt = (UniqueNodeIdentifier, String) => FutureTx[Option[TypedPublicKey]]

  def txSigMaker(nodeIdentity: NodeIdentity)(implicit ec: ExecutionContext): TxSigMaker =
    MakeTxSigMaker(nodeIdentity).txSigMaker

  def sign(txSigMaker: TxSigMaker, txEntryBytes: Array[Byte]): Future[Seq[Array[Byte]]] =
    txSigMaker(sha256(txEntryBytes))

  /** The item carrying txEntryBytes signed once with txSigMaker. */
  def signedItem(ledgerId: LedgerId, txId: TxId, txSigMaker: TxSigMaker, txEntryBytes: Array[Byte])
                (implicit ec: ExecutionContext): Future[LedgerItem] =
    sign(txSigMaker, txEntryBytes).map(sig => LedgerItem(ledgerId, txId, SignedTxEntry(txEntryBytes, Seq(sig)).toBytes))

  /** The identity whose registered key made this signature group over txEntryBytes, if it verifies. */
  def verifiedSigner(group: Seq[Array[Byte]], txEntryBytes: Array[Byte])
                    (implicit findKey: FindPublicKeyFTxOpt, keyFactory: KeyFactory): FutureTx[Option[UniqueNodeIdentifier]] =
    if (group.size < 3) FutureTx.unit(None)
    else {
      val id = new String(group(0), UTF_8)
      findKey(id, new String(group(1), UTF_8)).map(_.filter(verifies(_, txEntryBytes, group(2))).map(_ => id))
    }

  /** True if sig is key's signature of sha256(txEntryBytes). */
  def verifies(key: TypedPublicKey, txEntryBytes: Array[Byte], sig: Array[Byte])(implicit keyFactory: KeyFactory): Boolean =
    Try(keyFactory(key.keyType).verify(key.publicKey)(sha256(txEntryBytes), sig)).getOrElse(false)
}
