/*
 * Adds toMillis to LocalDateTime, which reads the time in the JVM's default zone and converts it
 * to epoch milliseconds.
 */
package sss.openstar.util

import java.time.{LocalDateTime, ZoneId}

object DateOps {
  implicit class LocalDateTimeOps(private val dt: LocalDateTime) extends AnyVal {
    def toMillis: Long = dt.atZone(ZoneId.systemDefault()).toInstant.toEpochMilli
  }
}
