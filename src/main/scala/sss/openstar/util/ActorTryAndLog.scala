/*
 * Runs a block inside a Try for actors, logs any failure with its exception, and returns the Try
 * unchanged.
 */
package sss.openstar.util

import akka.actor.ActorLogging

import scala.util.Try

trait ActorTryAndLog {
  self: ActorLogging =>

  def tryAndLog[T](f: => T): Try[T] = {
    val result = Try(f)
    result.failed.foreach(e => log.error(e, "tryAndLog: {}", e.getMessage))
    result
  }
}
