package sss.openstar.network

import com.typesafe.config.Config
import org.bitlet.weupnp.GatewayDiscover
import sss.ancillary.Logging

import scala.util.Try

/**
  * Maps a TCP port on the LAN's UPnP gateway to this host.
  */
class UPnP(description: String) extends Logging {

  def addPort(port: Int): Try[Boolean] = Try {
    val discover = new GatewayDiscover()
    discover.discover()
    val gateway = Option(discover.getValidGateway).getOrElse(throw new IllegalStateException("No UPnP gateway found"))
    val ok = gateway.addPortMapping(port, port, gateway.getLocalAddress.getHostAddress, "TCP", description)
    log.info("UPnP mapping of port {} on {}: {}", port, gateway.getExternalIPAddress, ok)
    ok
  }
}

object UPnP {
  /** Some(UPnP) only when the setting `upnp.enabled` is on. */
  def apply(conf: Config): Option[UPnP] =
    if (conf.hasPath("upnp.enabled") && conf.getBoolean("upnp.enabled")) Some(new UPnP("openstar")) else None
}
