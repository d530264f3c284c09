/*
 * Converts Option and Try into Result: None becomes the given Problem, and a Failure becomes an
 * Exception problem.
 */
package sss.openstar.ui.rpc

import scala.util.{Failure, Success, Try}

object ImplicitOps {

  implicit class OptionAsResult[T](val opt: Option[T]) extends AnyVal {
    def asResult(p: Problem): Result[T] = opt.toRight(p)
  }

  implicit class TryAsResult[T](val t: Try[T]) extends AnyVal {
    def asResult: Result[T] = t match {
      case Success(v) => success(v)
      case Failure(e) => problem(e)
    }
  }
}
