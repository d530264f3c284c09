/*
 * Turns a Result holding a Future into a Future holding a Result, so callers can chain one Future.
 */
package sss.openstar.rpc

import sss.openstar.ui.rpc._

import scala.concurrent.{ExecutionContext, Future}

object RpcOps {

  implicit class ResultF[T](val result: Result[Future[T]]) extends AnyVal {
    def toFutureResult(implicit ec: ExecutionContext): Future[Result[T]] = {
      result match {
        case Left(p) => Future.successful {Left(p)}
        // If valueF fails, the returned future fails too; the failure is not turned into a Left.
        case Right(valueF) => valueF.map(Right(_))
      }

    }
  }

}
