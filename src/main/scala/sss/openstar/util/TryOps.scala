/*
 * Adds andLog to any Try. A failure is logged at error with the given message and the implicit
 * Logger, and the Try passes through as it is.
 */
package sss.openstar.util

import com.typesafe.scalalogging.Logger

import scala.util.Try

object TryOps {
  implicit class LogTry[T](private val t: Try[T]) extends AnyVal {
    def andLog(msg: String)(implicit log: Logger): Try[T] = {
      t.failed.foreach(e => log.error(msg, e))
      t
    }
  }
}
