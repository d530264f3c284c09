/*
 * Tracks per-client balances for one wallet owner, and every query is filtered by that owner.
 * Reads run synchronously. Credit and debit are FutureTx steps that the other methods run through
 * dbRunSync, so the two steps of a transfer run in one transaction. The first credit to a client
 * inserts its row. A debit that empties a balance deletes the row instead of storing zero.
 */
package sss.openstar.wallet

import sss.db._
import sss.db.ops.DbOps._
import sss.openstar.BusEvent
import sss.openstar.ledger.LedgerId
import sss.openstar.schemamigration.SqlSchemaNames.ColumnNames._
import sss.openstar.schemamigration.SqlSchemaNames.TableNames._
import sss.openstar.util.Amount

import scala.util.Try

object ClientWallet {

  case class ClientBalance(ledgerId: LedgerId, walletOwner: String, client: String, balance: Amount)
  case class NewClientBalance(
                              ledgerId: LedgerId,
                              walletOwner: String,
                              client: String,
                              balance: Amount,
                              delta: Amount
                            ) extends BusEvent

}

class ClientWallet(walletOwner: String)(implicit db: Db)  {

  private[wallet] lazy val clientAccountsTable: Table = db.table(clientWalletTableName)

  private[wallet] def total: Long = db
    .select(s"SELECT SUM($amountCol) as total FROM ${clientAccountsTable.name}")
    .find(where(ownerCol -> walletOwner))
    .map {
      // SQL SUM over no matching rows yields NULL, so an owner with no clients gets no value here
      // and the fold returns 0.
      _.flatMap(_.bigDecimalOpt("total")).fold(0L)(_.longValue)
    }.dbRunSyncGet

  private[wallet] def balance(client: String): Option[Long] = {
    balanceFTx(client).dbRunSyncGet
  }

  private[wallet] def balanceFTx(client: String): FutureTx[Option[Long]] = {
    clientAccountsTable.find(where(ownerCol -> walletOwner, clientCol -> client))
      .map(_.map(_.long(amountCol)))
  }

  /**
   * Paging uses an offset of startIndex and at most pageSize rows, both within this owner's
   * clients only.
   */
  private[wallet] def listClients(startIndex: Long, pageSize: Int): Seq[Row] =
    clientAccountsTable.filter(where(ownerCol -> walletOwner).limit(startIndex, pageSize)).dbRunSyncGet

  /**
   * The debit runs first, so a missing or short sender stops the chain before the recipient is
   * credited. The result is the recipient's new balance.
   */
  private[wallet] def transfer(amount: Long, fromClient: String, toClient: String): Try[Long] = {
    (for {
      _ <- debit(amount, fromClient)
      bal <- credit(amount, toClient)
    } yield bal).dbRunSync
  }

  private[wallet] def lodge(amount: Long, toClient: String): Try[Long] = {
    credit(amount, toClient).dbRunSync
  }

  private[wallet] def withdraw(amount: Long, fromClient: String): Try[Long] = {
    debit(amount, fromClient).dbRunSync
  }

  private[wallet] def withdrawAll(fromClient: String): Try[Long] = {

    (for {
      balOpt <- balanceFTx(fromClient)
      // A missing client skips the debit and gives None, which the match below turns into an
      // IllegalArgumentException inside the Try. Debiting the whole balance leaves 0, so the row
      // is deleted and 0 is returned.
      newBal <- balOpt.map(debit(_, fromClient)).toFutureTxOpt
    } yield newBal).dbRunSync.map {
      case None => throw new IllegalArgumentException(s"No such client $fromClient")
      case Some(x) => x
    }

  }

  private[wallet] def credit(amount: Long, client: String): FutureTx[Long] =
    for {
      foundOpt <- clientAccountsTable.find(where(ownerCol -> walletOwner, clientCol -> client))
        .map(f => {require(amount > 0, "Cannot credit 0 to account"); f})

      resultBalance <- {
        foundOpt match {
          case None =>
            clientAccountsTable.insert(Map(ownerCol -> walletOwner, amountCol -> amount, clientCol -> client))
              .map { _ => amount }
          case Some(row) =>
            val existingBalance = row.long(amountCol)
            // For example, an existing 50 plus a credit of 20 stores and returns 70.
            val newBalance = existingBalance + amount
            clientAccountsTable.update(Map(amountCol -> newBalance), where(ownerCol -> walletOwner, clientCol -> client), false)
              .map { n => newBalance }
        }
      }
    } yield resultBalance

  private def debit(amount: Long, client: String): FutureTx[Long] = {
    for {
      rowOpt <- clientAccountsTable.find(where(ownerCol -> walletOwner, clientCol -> client))
      row = {
        require(rowOpt.isDefined, s"Cannot debit from non existent client $client")
        rowOpt.get
      }

      existingBalance = row.long(amountCol)
      newBalance = {
        // An amount equal to the balance passes: 30 minus 30 leaves 0 and the row is deleted,
        // while 40 from 30 fails.
        require(existingBalance >= amount, s"Existing balance ($existingBalance) must exceed amount ($amount)")
        existingBalance - amount
      }

      // an emptied account row is removed rather than kept at zero
      _ <- {
        if (newBalance == 0) clientAccountsTable.delete(where(idCol -> row.id))
        else clientAccountsTable.updateRow(Map(amountCol -> newBalance, idCol -> row.id))
      }

    } yield newBalance

  }

}
