/*
 * Keeps one owner's messages in a database table, where each row holds the serialized message, its
 * guid, the save time and a junk flag. Every query goes through mine, which adds the owner and
 * junk = false. Rows saved by addJunk are therefore stored but never returned, updated, counted or
 * deleted here. Rows become SavedMessage values through toSaved, and each public method runs its
 * transaction synchronously on the caller's thread.
 */
package sss.openstar.message

import java.sql.{SQLIntegrityConstraintViolationException, Timestamp}
import java.time.LocalDateTime

import sss.ancillary.Guid
import sss.db._
import sss.db.ops.DbOps._
import sss.openstar.UniqueNodeIdentifier
import sss.openstar.message.serialize.MessageSerializer
import sss.openstar.schemamigration.SqlSchemaNames.ColumnNames._
import sss.openstar.schemamigration.SqlSchemaNames.TableNames.inboxTableName

object MessageInBox {

  case class SavedMessage(msg: Message, index: Long, savedAt: LocalDateTime)

  sealed trait MessageQueryType
  object MessageQueryType {
    case object DefaultOrder extends MessageQueryType
    case object NewestFirst extends MessageQueryType
  }

  def apply(owner: UniqueNodeIdentifier)(implicit db: Db): MessageInBox = new MessageInBox(owner)
}

/** One user's stored messages; the index is the row id, so later messages have higher indexes. */
class MessageInBox(val owner: UniqueNodeIdentifier)(implicit db: Db) {

  import MessageInBox._

  private val table = db.table(inboxTableName)

  /**
   * The owner and junk filters always come first and callers add only their own column pairs.
   * mine() with no pairs selects every non-junk row of the owner.
   */
  private def mine(pairs: (String, Any)*): Where = where((ownerCol -> owner) +: (junkCol -> false) +: pairs: _*)

  private def toSaved(row: Row): SavedMessage = SavedMessage(
    MessageSerializer.fromBytes(row.arrayByte(msgCol)),
    row.id,
    row(savedAtCol).asInstanceOf[Timestamp].toLocalDateTime)

  /**
   * The guid also goes into its own column, so lookups by guid need not deserialize the message
   * bytes.
   */
  private def insert(m: Message, junk: Boolean): FutureTx[Row] = table.insert(Map(
    ownerCol -> owner,
    guidCol -> m.guid.value,
    msgCol -> MessageSerializer.toBytes(m),
    savedAtCol -> Timestamp.valueOf(LocalDateTime.now()),
    junkCol -> junk))

  /** None when a message with this guid is already held. */
  def addNew(m: Message): Option[SavedMessage] =
    // The duplicate case is seen only as the database's integrity violation on insert. Any other
    // failure is not recovered and is thrown by dbRunSyncGet.
    insert(m, junk = false).map(r => Option(toSaved(r))).recoverWithDb {
      case _: SQLIntegrityConstraintViolationException => FutureTx.unit(None)
    }.dbRunSyncGet

  def addJunk(m: Message): Boolean =
    // Gives true when stored and false on the same duplicate violation. Because mine excludes junk
    // rows, a message stored here can't be read back through this class.
    insert(m, junk = true).map(_ => true).recoverWithDb {
      case _: SQLIntegrityConstraintViolationException => FutureTx.unit(false)
    }.dbRunSyncGet

  def find(guid: Guid): Option[SavedMessage] = table.find(mine(guidCol -> guid.value)).map(_.map(toSaved)).dbRunSyncGet

  def get(id: Long): SavedMessage =
    table.find(mine(idCol -> id)).map(_.map(toSaved)).dbRunSyncGet
      .getOrElse(throw new NoSuchElementException(s"No message $id for $owner"))

  /** Replaces the held message with the same guid. */
  def update(m: Message): Int =
    // Gives the number of rows changed: 0 when the guid isn't held, or is held only as junk.
    table.update(Map(msgCol -> MessageSerializer.toBytes(m)), mine(guidCol -> m.guid.value)).dbRunSyncGet

  def delete(guid: Guid): Boolean = table.delete(mine(guidCol -> guid.value)).dbRunSyncGet > 0

  def count(q: MessageQueryType): Long =
    db.select(s"SELECT COUNT(*) AS n FROM $inboxTableName").find(mine()).map(_.fold(0L)(_.long("n"))).dbRunSyncGet

  /** page counts from 0. */
  def page(page: Int, limit: Int, q: MessageQueryType): Seq[SavedMessage] = {
    val order = q match {
      case MessageQueryType.DefaultOrder => OrderAsc(idCol)
      case MessageQueryType.NewestFirst => OrderDesc(idCol)
    }
    // The offset is computed as page * limit in Long so it can't overflow Int. For example, page 2
    // with limit 10 skips 20 rows and returns at most rows 21 to 30 in the chosen order.
    table.filter(mine().orderBy(order).limit(page.toLong * limit, limit)).map(_.map(toSaved)).dbRunSyncGet
  }

  /**
   * Gives None for a missing id, where get and guidToId throw.
   */
  def idToGuid(id: Long): Option[Guid] = table.find(mine(idCol -> id)).map(_.map(r => Guid(r.arrayByte(guidCol)))).dbRunSyncGet

  /** Throws for a guid not held. */
  def guidToId(guid: Guid): Long = table.find(mine(guidCol -> guid.value)).map(_.map(_.id)).dbRunSyncGet
    .getOrElse(throw new NoSuchElementException(s"No message $guid for $owner"))
}
