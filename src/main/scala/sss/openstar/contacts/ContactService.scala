/*
 * Keeps contacts, each a node identifier with optional avatar bytes, in a contact table, and keeps
 * directed category links between contacts in a categories table. LoggedInUser and Contact wrap a
 * contact row id and capture this service implicitly, so their methods call back into it. The
 * service builds FutureTx plans and runs each one synchronously with dbRunSyncGet. A logged-in
 * user is just a contact row found by findUser; its links run from its own row id (local) to other
 * contact rows (remote).
 */
package sss.openstar.contacts

import java.sql.SQLIntegrityConstraintViolationException

import akka.util.ByteString
import sss.db._
import sss.openstar.UniqueNodeIdentifier
import sss.db.ops.DbOps._
import sss.openstar.schemamigration.SqlSchemaNames.{ColumnNames, TableNames}

import scala.language.postfixOps

object ContactService {

  trait User {
    val name: UniqueNodeIdentifier
    val avatar: Option[ByteString]

    def setAvatar(avatar: Option[ByteString]): Unit
  }

  case class LoggedInUser(private[contacts] val id: Long,
                          name: UniqueNodeIdentifier,
                          avatar: Option[ByteString])
                         (implicit private[contacts] val contactService: ContactService)
    extends User {

    def setAvatar(avatar: Option[ByteString]): Unit = {
      contactService.updateAvatar(id, avatar)
    }

    /**
     * The database is written first, then a copy is returned, because case class fields are
     * immutable; calling setAvatar alone leaves this instance's avatar stale.
     */
    def update(updatedAvatar: Option[ByteString]): LoggedInUser = {
      setAvatar(updatedAvatar)
      copy(avatar = updatedAvatar)
    }

    def getCategoryDetails(contactName: UniqueNodeIdentifier): Option[CategoryDetails] = {
      // require throws IllegalArgumentException when asked about the user's own name.
      require(contactName != name, s"Cant get category details with yourself $contactName")
      contactService.getCategoryDetails(id, contactName)
    }

    def setCategoryDetails(invitee: UniqueNodeIdentifier,
                           invitorCategory: String,
                           inviteeCategory: String,
                           inviteeAvatar: Option[ByteString]

                      ): Unit = {
      require(invitee != name, s"Cant set category details with yourself $invitee")
      contactService.setCategoryDetails(id, invitee, invitorCategory, inviteeCategory, inviteeAvatar)
    }

    def contacts: Seq[Contact] = {
      contactService.contacts(id)
    }

  }

  case class Contact(private[contacts] val id: Long,
                     name: UniqueNodeIdentifier,
                     avatar: Option[ByteString])
                    (implicit private[contacts] val contactService: ContactService)
    extends User {
    def setAvatar(avatar: Option[ByteString]): Unit = {
      contactService.updateAvatar(id, avatar)
    }
  }

  case class CategoryDetails(nameCategoryForContact: String,
                             contact: UniqueNodeIdentifier,
                             contactCategoryForName: String
                            )

}

class ContactService (implicit db: Db) {
  import ContactService._

  /**
   * Implicit self-reference so every Contact and LoggedInUser built here captures this service.
   */
  private implicit val contactService: ContactService = this

  /**
   * Lazy, so the tables are looked up on first use rather than at construction.
   */
  private lazy val contactTable = db.table(TableNames.contactTableName)
  private lazy val contactCategoriesTable = db.table(TableNames.contactCategoriesTableName)

  def addContact(userId: UniqueNodeIdentifier, avatar: Option[ByteString]  = None): ContactService.Contact =
    addContactFTx(userId, avatar).dbRunSyncGet

  /**
   * When the insert raises SQLIntegrityConstraintViolationException, the existing row for userId
   * is read and only its avatar is overwritten. Adding the same name twice therefore yields one
   * row, and passing None on the second call clears its avatar.
   */
  def addContactFTx(userId: UniqueNodeIdentifier, avatar: Option[ByteString] = None): FutureTx[Contact] = {

    contactTable.insert(Map(
      ColumnNames.contactCol -> userId,
      ColumnNames.avatarCol -> avatar.map(_.toArray)
    )).map { row =>
        Contact(row.id, row.string(ColumnNames.contactCol), row.arrayByteOpt(ColumnNames.avatarCol).map(ByteString(_)))
    } recoverWithDb  {
      // contact already exists, so only its avatar is updated
      case e: SQLIntegrityConstraintViolationException =>
        for {
          rowOpt <-  contactTable.getRow(where(ColumnNames.contactCol -> userId))
          // toMap keeps every existing column, id included, so updateRow targets that row and only
          // the avatar value changes.
          updated <- contactTable.updateRow(toMap(rowOpt.get)
            + (ColumnNames.avatarCol -> avatar.map(_.toArray)))
        } yield {
          Contact(updated.id, updated.string(ColumnNames.contactCol), updated.arrayByteOpt(ColumnNames.avatarCol).map(ByteString(_)))
        }
    }
  }

  private[contacts] def updateAvatar(contactId: Long, avatar: Option[ByteString]): ContactService.Contact = {
    // The map carries idCol, so updateRow rewrites the avatar of the row with that id and leaves
    // the contact name alone.
    contactTable.updateRow(
      Map(
        ColumnNames.avatarCol -> avatar.map(_.toArray),
        ColumnNames.idCol -> contactId)
    ) map rowToContact dbRunSyncGet
  }

  private[contacts] def getContact(contactId: Long): ContactService.Contact = {
    // contactTable(contactId) reads the row by its id.
    rowToContact(contactTable(contactId).dbRunSyncGet)
  }

  private def rowToContact(row: Row): Contact = {
    Contact(
      row.id,
      row.string(ColumnNames.contactCol),
      row.arrayByteOpt(ColumnNames.avatarCol) map(ByteString(_))
    )
  }

  private def findRowId(contact: UniqueNodeIdentifier): FutureTx[Option[Long]] = findRow(contact).map(_.map(_.id))

  private def findRow(contact: UniqueNodeIdentifier): FutureTx[Option[Row]] = {
    contactTable.find(where(ColumnNames.contactCol -> contact))
  }

  /**
   * Same lookup as findContact, but the result is wrapped as LoggedInUser, which exposes the
   * category methods.
   */
  def findUser(loggedInUser: UniqueNodeIdentifier): Option[LoggedInUser] = {
    findRow(loggedInUser).dbRunSyncGet
      .map(row => LoggedInUser(row.id, row.string(ColumnNames.contactCol), row.arrayByteOpt(ColumnNames.avatarCol) map(ByteString(_))))
  }

  def findContact(contact: UniqueNodeIdentifier): Option[Contact] = {
    findRow(contact).dbRunSyncGet.map(rowToContact)
  }

  /**
   * Links are directional: only a row whose local link is meId and remote link is the contact's id
   * matches. Its local category becomes nameCategoryForContact and its remote category becomes
   * contactCategoryForName.
   */
  private[contacts] def getCategoryDetails(meId: Long, contact: UniqueNodeIdentifier): Option[CategoryDetails] = {
    (
        for {
        contactId <- findRowId(contact)
        catRow <- contactCategoriesTable.find(
          where(ColumnNames.localContactLnkCol -> meId,
            ColumnNames.remoteContactLnkCol -> contactId))
      } yield catRow.map { row =>
        CategoryDetails(row.string(ColumnNames.localCategoryCol), contact, row.string(ColumnNames.remoteCategoryCol))
    }).dbRunSyncGet

  }

  private[contacts] def setCategoryDetails(meId: Long,
                     invitee: UniqueNodeIdentifier,
                     invitorCategory: String,
                     inviteeCategory: String,
                     inviteeAvatar: Option[ByteString] = None
                        ): Unit = {

    // Both steps share one FutureTx: the invitee row is ensured first (inserted, or its avatar
    // updated), so its id exists before the link is written.
    val dbPlan = for {
      inviteeContact <- addContactFTx(invitee, inviteeAvatar)
      newValues = Map(
        ColumnNames.localContactLnkCol -> meId,
        ColumnNames.localCategoryCol -> invitorCategory,
        ColumnNames.remoteContactLnkCol -> inviteeContact.id,
        ColumnNames.remoteCategoryCol -> inviteeCategory)
      existingRowOpt <- contactCategoriesTable.find(
          where(ColumnNames.localContactLnkCol -> meId,
            ColumnNames.remoteContactLnkCol -> inviteeContact.id))
      _ <- existingRowOpt match {
        // For example, with an existing link, toMap(row) ++ newValues keeps that row's id and
        // replaces both categories with the new ones.
        case Some(row) => contactCategoriesTable.updateRow(toMap(row) ++ newValues)
        case None => contactCategoriesTable.insert(newValues)
      }
    } yield ()
    dbPlan.dbRunSyncGet
  }

  /**
   * Only contacts reached through a category link from meId are returned, so a contact that was
   * added but never linked is absent. Each link's remote id is read with its own lookup, and the
   * lookups are sequenced in the order the filter returns them.
   */
  private[contacts] def contacts(meId: Long): Seq[Contact] = {
    val ftx = for {
      categoriesRows <- contactCategoriesTable.filter(where(ColumnNames.localContactLnkCol -> meId))
      contacts <- FutureTx.sequence(categoriesRows
        .map(row => contactTable(row.long(ColumnNames.remoteContactLnkCol))))
    } yield contacts
    ftx.map(_.map(e => rowToContact(e))).dbRunSyncGet
  }

}
