package sss.openstar.tools

import sss.openstar.chains.LocalChain
import sss.openstar.chains.TxWriterActor._
import sss.openstar.ledger.SeqLedgerItem

import scala.concurrent.{ExecutionContext, Future}

object SendTxSupport {

  case class CommitResult(internalCommit: InternalTxResult)
  case class LocalCommitResult(commitTxResult: CommitResult)

  case class NackTxResult(value: InternalNack) extends Exception(value.txMsg.msg)
  case class TempNackTxResult(value: InternalTempNack) extends Exception(value.txMsg.msg)

  /**
   * whenCommitted fails with NackTxResult or TempNackTxResult when the tx is refused;
   * whenAvailableLocally carries any result as a value, once this node's ledgers reflect it.
   */
  trait TxTracker {
    def whenCommitted: Future[CommitResult]
    def whenAvailableLocally: Future[LocalCommitResult]
  }

  /** Sends a LedgerItem (converted implicitly) or a SeqLedgerItem. */
  trait SendTx {
    def apply(items: SeqLedgerItem): TxTracker
  }

  object SendTx {
    def apply(chain: LocalChain)(implicit ec: ExecutionContext): SendTx = items => {
      val result = chain.write(items)
      new TxTracker {
        val whenCommitted: Future[CommitResult] = result.map {
          case n: InternalNack => throw NackTxResult(n)
          case t: InternalTempNack => throw TempNackTxResult(t)
          case r => CommitResult(r)
        }
        val whenAvailableLocally: Future[LocalCommitResult] = result.map(r => LocalCommitResult(CommitResult(r)))
      }
    }
  }
}
