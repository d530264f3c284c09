/*
 * Keeps one web push subscription per node in a database table. persist either writes or deletes
 * the row for a node and runs synchronously, while retrieve reads the row back as a Subscription.
 * Html5Push calls retrieve to find where to push and persist(who, None) to drop a rejected
 * subscription.
 */
package sss.openstar.html5push

import sss.ancillary.Logging
import sss.db._
import sss.db.ops.DbOps._
import sss.openstar.schemamigration.SqlSchemaNames._
import sss.openstar.html5push.Subscriptions.Subscription
import sss.openstar.UniqueNodeIdentifier

import scala.util.Try

object Subscriptions {

  case class Subscription(endpoint: String, key: String, auth: String)

}

class Subscriptions(implicit db: Db) extends Logging {

  /**
   * Lazy, so the table is looked up on first use rather than at construction.
   */
  lazy private val table = db.table(TableNames.subscriptionsTableName)

  def persist(who: UniqueNodeIdentifier, subOpt: Option[Subscription]): Try[Unit] = {

    val tx = subOpt match {
      case Some(sub) =>
        val update = Map(
          ColumnNames.whoCol -> who,
          ColumnNames.endpointCol -> sub.endpoint,
          ColumnNames.keyCol -> sub.key,
          ColumnNames.authCol -> sub.auth
        )

        // Upsert: if a row exists for who, it is updated by its id; otherwise a new row is
        // inserted.
        table.find(where(ColumnNames.whoCol -> who)) flatMap {
          case Some(row) =>
            table.update(update, where(ColumnNames.idCol -> row.id))
          case None =>
            table.insert(update)
        }

      case None =>
        // Passing None deletes the rows for who.
        table.delete(where(ColumnNames.whoCol -> who))
    }
    // Runs the transaction synchronously and returns any failure in the Try, with the result
    // reduced to Unit.
    tx.dbRunSync.map (_ => ())

  }

  def retrieve(who: UniqueNodeIdentifier ): Option[Subscription] = {
    // Returns None when no row exists for who.
    table.find(where(ColumnNames.whoCol -> who)).dbRunSyncGet map {
      row =>
      Subscription(row.string(ColumnNames.endpointCol), row.string(ColumnNames.keyCol), row.string(ColumnNames.authCol) )
    }
  }

}
