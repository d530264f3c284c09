package sss.openstar.message

import java.sql.{SQLIntegrityConstraintViolationException, Timestamp}
import java.time.LocalDateTime

import sss.db._
import sss.db.ops.DbOps._
import sss.openstar.balanceledger.{TxIndex, TxIndexTo}
import sss.openstar.schemamigration.SqlSchemaNames.ColumnNames._
import sss.openstar.schemamigration.SqlSchemaNames.TableNames.utxoMonitorTableName

import scala.util.Try

/** Watched outputs (e.g. message bounties) and the height at which each was seen consumed. */
class UtxoMonitor(maxRowsBeforePrune: Int)(implicit db: Db) {

  private val table = db.table(utxoMonitorTableName)

  private def bytes(index: TxIndex): Array[Byte] = index.toBytes

  def query(index: TxIndex): Option[MonitoredUtxo] =
    table.find(where(txIndexCol -> bytes(index))).dbRunSyncGet.map { row =>
      row.longOpt(atHeightCol) match {
        case None => UnConsumedMonitoredUtxo(index)
        case Some(h) => ConsumedMonitoredUtxo(index, h, row(noticedCol).asInstanceOf[Timestamp].toLocalDateTime)
      }
    }

  /** Watching an index already watched changes nothing. */
  val utxoWatch: UtxoWatch = index =>
    table.insert(Map(txIndexCol -> bytes(index)))
      .map(_ => index)
      .recoverWithDb { case _: SQLIntegrityConstraintViolationException => FutureTx.unit(index) }
      .dbRunSync

  /** Only a watched index is marked; the count of marked rows. */
  def markConsumed(index: TxIndex, atHeight: Long): Try[Int] =
    table.update(Map(atHeightCol -> atHeight, noticedCol -> Timestamp.valueOf(LocalDateTime.now())),
      where(txIndexCol -> bytes(index)), false).dbRunSync

  /** Keeps the newest maxRowsBeforePrune rows. */
  def prune(): Try[Int] = (for {
    maxId <- db.select(s"SELECT MAX($idCol) AS m FROM $utxoMonitorTableName").find(where()).map(_.flatMap(_.longOpt("m")))
    deleted <- maxId.filter(_ > maxRowsBeforePrune)
      .map(m => table.delete(where(s"$idCol <= ?", Seq(m - maxRowsBeforePrune))))
      .getOrElse(FutureTx.unit(0))
  } yield deleted).dbRunSync
}
