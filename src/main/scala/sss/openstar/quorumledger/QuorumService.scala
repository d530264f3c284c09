/*
 * Keeps each chain's quorum membership in the quorum_members table and applies the ledger tx that
 * adds to it. QuorumService reads and inserts rows keyed by this chain's id. QuorumLedger decodes
 * a signed AddNodeId entry and gets its signers and the current members. It inserts the node only
 * if the node is new and every required identity signed. When the quorum is empty, the new node is
 * the only required signer, which lets the first member join.
 */
package sss.openstar.quorumledger

import sss.db._
import sss.db.ops.DbOps._
import sss.openstar.chains.Chains.GlobalChainIdMask
import sss.openstar.account.KeyFactory
import sss.openstar.identityledger.{IdentityService, LedgerSignatures}
import sss.openstar.ledger.Ledger.refuse
import sss.openstar.ledger._
import sss.openstar.{BusEvent, UniqueNodeIdentifier}

/** The quorum ledger tx adding a node to the chain's quorum. */
case class AddNodeId(nodeId: UniqueNodeIdentifier)

class QuorumService(chainId: GlobalChainIdMask)(implicit db: Db) {

  private[quorumledger] val members = db.table("quorum_members")

  def candidatesFTx: FutureTx[Set[UniqueNodeIdentifier]] =
    members.filter(where("chain_id" -> chainId.toInt)).map(_.map(_.string("ident")).toSet)

  /** The current quorum members. */
  def candidates(): Set[UniqueNodeIdentifier] = candidatesFTx.dbRunSyncGet

  private[quorumledger] def add(nodeId: UniqueNodeIdentifier): FutureTx[Row] =
    members.insert(Map("chain_id" -> chainId.toInt, "ident" -> nodeId))
}

object QuorumService {
  def quorumService(chainId: GlobalChainIdMask, db: Db): QuorumService = new QuorumService(chainId)(db)
}

object QuorumLedger {
  val ledgerId: LedgerId = LedgerId(23)
}

/** Adds a node once every current member has signed; the first member signs for itself. */
class QuorumLedger(quorumService: QuorumService, identityService: IdentityService)(implicit keyFactory: KeyFactory) extends Ledger {

  import identityService.findPublicKeyFTxOpt

  def apply(item: LedgerItem, blockHeight: Long): FutureTx[Seq[BusEvent]] = FutureTx.unit {
    val entry = item.txEntryBytes.toSignedTxEntry
    (entry, entry.txEntryBytes.toAddNode)
  } flatMap { case (entry, tx) =>
    for {
      signers <- LedgerSignatures.signers(entry)
      current <- quorumService.candidatesFTx
      _ = if (current.contains(tx.nodeId)) refuse(s"${tx.nodeId} is already a member")
      // Example: with members {a, b}, adding c needs the signatures of both a and b; with an empty
      // quorum, adding a needs only a's signature.
      required = if (current.isEmpty) Set(tx.nodeId) else current
      _ = if (!required.subsetOf(signers.toSet)) refuse(s"Adding ${tx.nodeId} needs the signatures of $required")
      _ <- quorumService.add(tx.nodeId)
    } yield Nil
  }
}
