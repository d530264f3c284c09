// Stand-in for sss.ancillary config/server helpers: interfaces over a Typesafe Config subtree and a Jetty launcher.
package sss.ancillary

import java.lang.reflect.{InvocationHandler, Method, Proxy}
import java.net.InetSocketAddress

import com.typesafe.config.Config
import org.eclipse.jetty.server.{Handler, Server}

import scala.reflect.ClassTag

trait ServerConfig {
  def host: String = "127.0.0.1"
  def httpPort: Int
}

object DynConfig {
  // Each method reads the key of its own name; a missing key falls back to the method's default body.
  def apply[T](config: Config)(implicit ct: ClassTag[T]): T = {
    val cls = ct.runtimeClass
    val handler: InvocationHandler = (proxy: AnyRef, m: Method, args: Array[AnyRef]) => {
      val key = m.getName
      if (!config.hasPath(key) && m.isDefault) InvocationHandler.invokeDefault(proxy, m)
      else m.getReturnType match {
        case java.lang.Integer.TYPE => Int.box(config.getInt(key))
        case java.lang.Long.TYPE => Long.box(config.getLong(key))
        case java.lang.Boolean.TYPE => Boolean.box(config.getBoolean(key))
        case _ => config.getAnyRef(key)
      }
    }
    Proxy.newProxyInstance(cls.getClassLoader, Array(cls), handler).asInstanceOf[T]
  }
}

object ServerLauncher {
  // Returned not yet started.
  def apply(handler: Handler)(config: ServerConfig): Server = {
    val server = new Server(new InetSocketAddress(config.host, config.httpPort))
    server.setHandler(handler)
    server
  }
}
