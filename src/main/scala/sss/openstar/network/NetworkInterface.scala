package sss.openstar.network

import java.net.InetSocketAddress

import com.typesafe.config.Config

/**
  * The node's own address as others reach it, from settings with `host` and `port`.
  */
class NetworkInterface(settings: Config) {

  lazy val ownSocketAddress: InetSocketAddress =
    new InetSocketAddress(settings.getString("host"), settings.getInt("port"))
}
