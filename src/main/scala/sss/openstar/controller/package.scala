/*
 * Lets a Future of a transaction outcome be read as a UI RPC Result, mapped on the global
 * ExecutionContext.
 */
package sss.openstar

import sss.openstar.chains.TxWriterActor
import TxWriterActor.InternalCommit
import TxWriterActor.InternalNack
import TxWriterActor.InternalTempNack
import TxWriterActor.InternalTxResult
import sss.openstar.ui.rpc.{Result, ResultOk, problem, success}

import scala.concurrent.Future
import scala.concurrent.ExecutionContext.Implicits.global

package object controller {

  implicit class SendTxOps(val futTxResult: Future[InternalTxResult]) extends AnyVal {

    def toOkResult: Future[ResultOk] = toResult(true)

    /**
     * f is by-name, so it is evaluated only on a commit. A temporary nack asks the caller to
     * retry, a nack passes on the transaction's own message, and a failed Future becomes a problem
     * carrying the exception's message.
     */
    def toResult[T](f: =>T): Future[Result[T]] =
      futTxResult.map {
        case InternalCommit(_, _, _) => success(f)
        case _: InternalTempNack => problem("System temporarily busy, try again.")
        case InternalNack(_, txMsg) => problem(txMsg.msg)
      } recover {
        case e: Throwable => problem(e.getMessage)
      }
  }
}
