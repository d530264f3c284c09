/*
 * An error code with its message, convertible to the client's AppError.
 */
package sss.openstar.ui.rpc

case class Problem(code: String, msg: String) {
  def toAppError: AppError = AppError(code, msg)
}

object Problem {
  def apply(msg: String): Problem = Problem("Problem", msg)
}
