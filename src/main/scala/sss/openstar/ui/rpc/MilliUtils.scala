package sss.openstar.ui.rpc

import java.time.{LocalDateTime, ZoneId}

object MilliUtils {
  /** Epoch millis of a local date time, read in the system default zone. */
  def getAsMilli(t: LocalDateTime): Long = t.atZone(ZoneId.systemDefault()).toInstant.toEpochMilli
}
