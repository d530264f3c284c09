package sss.openstar.wallet

import sss.openstar.account.NodeIdentity
import sss.openstar.balanceledger._
import sss.openstar.chains.TxWriterActor._
import sss.openstar.contract.Encumbrance
import sss.openstar.ledger._
import sss.openstar.tools.SendTxSupport.SendTx
import sss.openstar.wallet.ClientWallet.NewClientBalance
import sss.openstar.wallet.Wallet.{Payment, Transfer}
import sss.openstar.{BusEvent, Currency}

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

/** A wallet whose owner can sign, so it can pay. Nacks come back as results, other errors as failures. */
class UnlockedWallet[+C <: Currency](val nodeIdentity: NodeIdentity, val w: Wallet[C], publish: BusEvent => Unit)
                                    (implicit sendTx: SendTx, ec: ExecutionContext) {

  /** Signs every input as the owner (adding the secret for secret-locked ones) and sends the tx. */
  def payAsync(tx: Tx, secretOpt: Option[Array[Byte]] = None): Future[InternalTxResult] = {
    val bytes = tx.toBytes
    (for {
      sig <- Signatures.sign(Signatures.txSigMaker(nodeIdentity), bytes)
      item = LedgerItem(w.ledgerId, tx.txId, SignedTxEntry(bytes, Seq.fill(tx.ins.size)(sig ++ secretOpt)).toBytes)
      local <- sendTx(item).whenAvailableLocally
    } yield local.commitTxResult.internalCommit).andThen {
      case r if !r.toOption.exists(_.isInstanceOf[InternalCommit]) => w.release(tx)
    }
  }

  def payAsync(p: Payment): Future[InternalTxResult] =
    pay(p.amount, p.numBlocksToLive, Seq(TxOutput(p.amount, w.encumberToIdentity(0, p.to))))

  def payAsync(t: Transfer): Future[InternalTxResult] = pay(t.amount, t.numBlocksToLive, t.outs)

  private def pay(amount: Long, numBlocksToLive: Int, outs: Seq[TxOutput]): Future[InternalTxResult] =
    Future.fromTry(w.createTx(w.amount(amount), numBlocksToLive)).flatMap(tx => payAsync(w.appendOutputs(tx, outs: _*)))

  private def published(owner: String, client: String, balance: Long, delta: Long): Unit =
    publish(NewClientBalance(w.ledgerId, owner, client, w.amount(balance), w.amount(delta)))

  def transferBetweenClients(amount: Long, fromClient: String, toClient: String): Try[Long] =
    w.clientWallet.transfer(amount, fromClient, toClient).map { toBal =>
      published(w.walletOwner, fromClient, w.clientWallet.balance(fromClient).getOrElse(0L), -amount)
      published(w.walletOwner, toClient, toBal, amount)
      toBal
    }

  /** Pays the trustee on the ledger; once committed the trustee holds the amount for this owner as its client. */
  def payTrustee(amount: Long, trustee: String): Try[Future[InternalTxResult]] = Try {
    payAsync(Payment(trustee, amount, Int.MaxValue)).map {
      case c: InternalCommit =>
        new ClientWallet(trustee)(w.db).lodge(amount, w.walletOwner).foreach(published(trustee, w.walletOwner, _, amount))
        c
      case other => other
    }
  }

  /** Debits the client's account and pays the amount to enc; a refused or failed payment credits it back. */
  def withdrawClientMoney(amount: Long, client: String, enc: Encumbrance): Try[Future[InternalTxResult]] =
    w.clientWallet.withdraw(amount, client).map { bal =>
      published(w.walletOwner, client, bal, -amount)
      payAsync(Transfer(amount, Int.MaxValue, Seq(TxOutput(amount, enc)))).andThen {
        case r if !r.toOption.exists(_.isInstanceOf[InternalCommit]) =>
          w.clientWallet.lodge(amount, client).foreach(published(w.walletOwner, client, _, amount))
      }
    }
}
