// Stand-in for sss.ancillary logging: a per-instance scala-logging Logger.
package sss.ancillary

import com.typesafe.scalalogging.Logger

trait Logging {
  lazy val log: Logger = Logger(getClass)
}

object LogFactory {
  def getLogger(name: String): Logger = Logger(name)
}
