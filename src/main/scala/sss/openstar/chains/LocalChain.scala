package sss.openstar.chains

import java.sql.SQLTransientException
import java.util.concurrent.Executors

import sss.ancillary.Logging
import sss.db._
import sss.db.ops.DbOps._
import sss.openstar.BusEvent
import sss.openstar.block.Synchronized
import sss.openstar.chains.Chains.GlobalChainIdMask
import sss.openstar.chains.TxWriterActor._
import sss.openstar.ledger._

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

/**
 * This node's own chain. Txs are written one at a time: each sent batch is checked and applied by
 * its ledgers and committed at the next height in one database transaction, or nacked with the
 * ledger's reason. The ledgers' events are published after the commit.
 */
class LocalChain(ledgers: Map[LedgerId, Ledger], publish: BusEvent => Unit)
                (implicit db: Db, chainId: GlobalChainIdMask) extends Logging {

  private val heightTable = db.table("chain_height")

  private val writerEc = ExecutionContext.fromExecutorService(Executors.newSingleThreadExecutor { r =>
    val t = new Thread(r, s"chain-$chainId-writer")
    t.setDaemon(true)
    t
  })

  @volatile private var ready = false

  private def heightRowFTx = heightTable.find(where("chain_id" -> chainId))

  def currentHeight: Long = heightRowFTx.map(_.fold(0L)(_.long("height"))).dbRunSyncGet

  /** Opens the chain for txs and publishes Synchronized. */
  def start(): Unit = {
    ready = true
    publish(Synchronized(chainId))
  }

  def write(items: SeqLedgerItem): Future[InternalTxResult] = Future {
    val ref = items.items.headOption.fold(Array.emptyByteArray)(_.txId)
    if (!ready) InternalTempNack(ref, TxMessage("NotSynchronized", "The chain is not ready yet"), currentHeight)
    else (for {
      rowOpt <- heightRowFTx
      height = rowOpt.fold(0L)(_.long("height")) + 1
      events <- FutureTx.sequence(items.items.map { item =>
        FutureTx.unit(ledgers.getOrElse(item.ledgerId, Ledger.refuse(s"No ledger ${item.ledgerId.id}")))
          .flatMap(_(item, height))
      })
      _ <- rowOpt match {
        case None => heightTable.insert(Map("chain_id" -> chainId, "height" -> height))
        case Some(_) => heightTable.update(Map("height" -> height), where("chain_id" -> chainId))
      }
    } yield (height, events.flatten)).dbRunSync match {
      case Success((height, events)) =>
        events.foreach(publish)
        InternalCommit(ref, height, 0)
      case Failure(LedgerException(msg)) =>
        InternalNack(ref, TxMessage("LedgerRefused", msg))
      case Failure(e: SQLTransientException) =>
        InternalTempNack(ref, TxMessage("Busy", e.getMessage), currentHeight)
      case Failure(e) =>
        log.warn("Tx failed", e)
        InternalNack(ref, TxMessage("InternalError", e.toString))
    }
  }(writerEc)
}
