/*
 * Records encrypted attachments in a database table and keeps their bytes through a
 * StreamPersister. LocalAttachmentsService owns the table and hands out per-user LocalAttachments
 * views that share it. Saving encrypts the clear stream with AES in CBC mode, persists the
 * ciphertext under owner/guid/name, and then writes a row holding the IV, length and location.
 * Lookups read rows and reopen each stored stream, returning it with its IV so callers can
 * decrypt.
 */
package sss.openstar.attachments

import java.io.InputStream
import java.sql.SQLIntegrityConstraintViolationException

import sss.ancillary.Guid
import sss.db.{Db, Table, where}
import sss.openstar.attachments.AttachmentsService.EncryptedAttachment
import sss.openstar.crypto.{CBCEncryption, CBCStreamEncryption}
import sss.openstar.crypto.AESDetails.AESEncodedKey
import sss.openstar.schemamigration.SqlSchemaNames.ColumnNames._
import sss.openstar.schemamigration.SqlSchemaNames.TableNames.attachmentsTableName

import scala.util.Try

class LocalAttachmentsService(streamPersister: StreamPersister)(implicit db: Db) {

  import sss.db.ops.DbOps._

  private [attachments] val table: Table = db.table(attachmentsTableName)

  def forUser(who: String): LocalAttachments = new LocalAttachments(who, streamPersister, this)

  /**
   * Matches on guid and name without the owner column; if the stored stream cannot be opened, .get
   * throws instead of yielding None.
   */
  def find(guid: Guid, name: String): Option[EncryptedAttachment] = {
    table.find(where(nameCol -> name, guidCol -> guid.value)).dbRunSyncGet.map({ row =>
      val inputStream = streamPersister.getStream(UniqueLocator(row.string(locationUrlCol))).get
      EncryptedAttachment(
        inputStream,
        Guid(row.arrayByte(guidCol)),
        row.string(nameCol),
        row.string(mimeCol),
        row.long(lenCol),
        CBCEncryption.initVector(row.arrayByte(ivKeyCol)))
    })
  }

}

class LocalAttachments(who: String, streamPersister: StreamPersister, service: LocalAttachmentsService)(implicit db: Db) {

  // Option(who) guards against null before length is read, so both null and "" fail here.
  require(Option(who).isDefined && who.length > 0, "User must not be null or empty")

  val table: Table = service.table
  import sss.db.ops.DbOps._

  /**
   * Returns the number of rows removed, always scoped to this user as owner.
   */
  def delete(guid: Guid, name: String): Try[Int] = {
    table.delete(where(guidCol -> guid.value, nameCol -> name, ownerCol -> who)).dbRunSync
  }

  def delete(guid: Guid): Try[Int] = {
    table.delete(where(guidCol -> guid.value, ownerCol -> who)).dbRunSync
  }

  /**
   * The bound is spliced into the SQL text as a strict comparison, e.g. 1024 keeps only
   * attachments under 1024 bytes; the default admits every realistic length.
   */
  def filter(guid: Guid, lenLessThan: Long = Long.MaxValue): Seq[EncryptedAttachment] = {
    table.filter(where(guidCol -> guid.value, ownerCol -> who)
      .and(where(s"$lenCol < $lenLessThan", Nil))).dbRunSyncGet.map({ row =>

      val is = streamPersister.getStream(UniqueLocator(row.string(locationUrlCol))).get
      EncryptedAttachment(
        is,
        Guid(row.arrayByte(guidCol)),
        row.string(nameCol),
        row.string(mimeCol),
        row.long(lenCol),
        CBCEncryption.initVector(row.arrayByte(ivKeyCol)))
    })
  }

  def find(guid: Guid, name: String): Option[EncryptedAttachment] = service.find(guid, name)

  def saveEncrypted(guid: Guid,
                    name: String,
                    mimeType: String,
                    key: AESEncodedKey,
                    clearInputStream: InputStream
                    ): Try[Long] = {

    // Encryption and storage run before the insert, so a failed save (rethrown by .get inside Try)
    // stops the method before any row is written.
    for {
      (locator, encryptedStream) <- Try {
        val encryptedStream = CBCStreamEncryption.encrypt(clearInputStream, key)
        val locator = streamPersister.saveStream(encryptedStream.encrypted, who, guid.toString, name).get
        (locator, encryptedStream)
      }
      result <- table.insert(Map(
        guidCol -> guid.value,
        nameCol -> name,
        ownerCol -> who,
        mimeCol -> mimeType,
        ivKeyCol -> encryptedStream.iv.bytes,
        lenCol -> locator.size.getOrElse(0),
        locationUrlCol -> locator.location)
      ).recoverWithDb {
        // A matching guid/name/owner row already exists, so its IV, length and location are
        // replaced; the MIME type keeps its first value.
        case e: SQLIntegrityConstraintViolationException =>
          // Already have this attachment, update it
          table.update(Map(
            ivKeyCol -> encryptedStream.iv.bytes,
            lenCol -> locator.size.getOrElse(0),
            locationUrlCol -> locator.location),
          where(guidCol -> guid.value, nameCol -> name, ownerCol -> who))
      }.dbRunSync
    } yield {
      // Reports the stored ciphertext size, or 0 when the persister gave none.
      locator.size.getOrElse(0)
    }
  }

}
