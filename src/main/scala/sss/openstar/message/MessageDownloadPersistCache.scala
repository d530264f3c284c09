package sss.openstar.message

import java.sql.SQLIntegrityConstraintViolationException

import sss.ancillary.Guid
import sss.db._
import sss.db.ops.DbOps._
import sss.openstar.UniqueNodeIdentifier
import sss.openstar.message.serialize.MessageSerializer
import sss.openstar.schemamigration.SqlSchemaNames.ColumnNames._
import sss.openstar.schemamigration.SqlSchemaNames.TableNames.downloadCacheTableName

/** Messages delivered for a user and not yet processed by the user's inbox. */
class MessageDownloadPersistCache(implicit db: Db) {

  private val table = db.table(downloadCacheTableName)

  /** false when this message is already held for who. */
  def persist(who: UniqueNodeIdentifier, msg: Message): Boolean =
    table.insert(Map(whoCol -> who, guidCol -> msg.guid.value, msgCol -> MessageSerializer.toBytes(msg)))
      .map(_ => true)
      .recoverWithDb { case _: SQLIntegrityConstraintViolationException => FutureTx.unit(false) }
      .dbRunSyncGet

  /** In the order they arrived. */
  def unprocessed(who: UniqueNodeIdentifier): Seq[Message] =
    table.filter(where(whoCol -> who).orderBy(OrderAsc(idCol)))
      .map(_.map(r => MessageSerializer.fromBytes(r.arrayByte(msgCol))))
      .dbRunSyncGet

  def remove(who: UniqueNodeIdentifier, guid: Guid): Boolean =
    table.delete(where(whoCol -> who, guidCol -> guid.value)).dbRunSyncGet > 0
}
