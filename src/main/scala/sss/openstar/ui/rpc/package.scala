package sss.openstar.ui

import scala.util.control.NonFatal

/**
 * Hand-written companions of the generated RPC messages: a Result is either a Problem (sent to the
 * client as an AppError) or a value.
 */
package object rpc {

  type Result[T] = scala.util.Either[Problem, T]
  type ResultOk = Result[Boolean]

  /** Every generated message qualifies, so the Result* messages need no generator option. */
  type BaseResult = scalapb.GeneratedMessage

  val UnknownSession: Problem = Problem("NoSession", "No session found, not logged in")
  val CreditTooLowProblem: Problem = Problem("CreditTooLow", "Wallet credit too low")

  val ok: ResultOk = Right(true)

  def success[T](t: T): Result[T] = Right(t)

  def problem[T](msg: String): Result[T] = Left(Problem(msg))
  def problem[T](p: Problem): Result[T] = Left(p)
  def problem[T](e: AppError): Result[T] = Left(Problem(e.code, e.msg))
  def problem[T](e: Throwable): Result[T] = Left(Problem("Exception", String.valueOf(e.getMessage)))

  /** Evaluates body, turning a non-fatal exception into a problem. */
  def tryResult[T](body: => Result[T]): Result[T] =
    try body catch { case NonFatal(e) => problem(e) }
}
