/*
 * Tracks proposed system updates and which identities have said they are ready for them.
 * SystemLedger decodes each signed tx, takes its first signer and writes to system_updates or
 * system_update_signatories. SystemService reads those tables to list signatories in insertion
 * order and to decide whether every quorum candidate has prepared. An update must be proposed with
 * UpdateNotification before a PreparedToUpdate or CancelUpdate for its id is accepted.
 */
package sss.openstar.systemledger

import sss.db._
import sss.db.ops.DbOps._
import sss.openstar.BusEvent
import sss.openstar.account.KeyFactory
import sss.openstar.identityledger.{IdentityService, LedgerSignatures}
import sss.openstar.ledger.Ledger.refuse
import sss.openstar.ledger._

import scala.concurrent.{ExecutionContext, Future}

trait SystemServiceQuery {
  /** Who has prepared for the update, in the order they did. */
  def getSignatories(uniqueUpdateId: String): Future[Seq[String]]
  /** True once every quorum candidate has prepared. */
  def isUpdatePreparationComplete(uniqueUpdateId: String): Future[Boolean]
}

class SystemService(candidates: () => Set[String])(implicit db: Db, ec: ExecutionContext) extends SystemServiceQuery {

  private[systemledger] val updates = db.table("system_updates")
  private[systemledger] val signatories = db.table("system_update_signatories")

  /**
   * Runs the blocking database read on the implicit execution context; ordering by id gives the
   * order in which signers prepared.
   */
  def getSignatories(uniqueUpdateId: String): Future[Seq[String]] = Future {
    signatories.filter(where("update_id" -> uniqueUpdateId).orderBy(OrderAsc("id"))).map(_.map(_.string("ident"))).dbRunSyncGet
  }

  def isUpdatePreparationComplete(uniqueUpdateId: String): Future[Boolean] = getSignatories(uniqueUpdateId) map { signed =>
    val quorum = candidates()
    // An empty quorum never counts as complete, even though the empty set is a subset of any set.
    quorum.nonEmpty && quorum.subsetOf(signed.toSet)
  }
}

object SystemLedger {
  val ledgerId: LedgerId = LedgerId(22)
}

/** Checks and applies system ledger txs; each must be signed by a claimed identity, the signatory. */
class SystemLedger(systemService: SystemService, identityService: IdentityService)(implicit keyFactory: KeyFactory) extends Ledger {

  import identityService.findPublicKeyFTxOpt
  import systemService._

  def apply(item: LedgerItem, blockHeight: Long): FutureTx[Seq[BusEvent]] = FutureTx.unit {
    val entry = item.txEntryBytes.toSignedTxEntry
    (entry, SystemLedgerTx.fromBytes(entry.txEntryBytes))
  } flatMap { case (entry, tx) =>
    for {
      signers <- LedgerSignatures.signers(entry)
      // Only the first signer is recorded as proposer or signatory; a tx with no signer is
      // refused.
      signer = signers.headOption.getOrElse(refuse("System ledger tx must be signed by an identity"))
      update <- updates.find(where("update_id" -> tx.uniqueUpdateId))
      id = tx.uniqueUpdateId
      _ <- tx match {
        case u: UpdateNotification =>
          if (update.isDefined) refuse(s"Update $id already proposed")
          updates.insert(Map("update_id" -> id, "proposer" -> signer, "height" -> u.height,
            "threshold_height" -> u.thresholdBlockHeight, "download_url" -> u.downloadUrl, "checksum" -> u.checksum.bytes))
        case _ if update.isEmpty => refuse(s"No update $id")
        case _: PreparedToUpdate =>
          // Deleting first means a repeated prepare replaces the signer's row, so the signer
          // appears once here and moves to the end of the order.
          signatories.delete(where("update_id" -> id, "ident" -> signer)) flatMap (_ =>
            signatories.insert(Map("update_id" -> id, "ident" -> signer, "height" -> tx.height)))
        case _: CancelUpdate => signatories.delete(where("update_id" -> id, "ident" -> signer))
      }
    } yield Nil
  }
}
