/*
 * Mixes into a Logging class. tryAndLog runs a block, logs any exception at error level and
 * returns the Try unchanged.
 */
package sss.openstar.util

import sss.ancillary.Logging

import scala.util.Try

trait TryAndLog {
  self: Logging =>

  def tryAndLog[T](f: => T): Try[T] = {
    val result = Try(f)
    result.failed.foreach(e => log.error(s"tryAndLog: ${e.getMessage}", e))
    result
  }
}
