/*
 * Shared node-builder helpers: a per-node wallet cache type, and a function that mounts a servlet
 * in a Jetty context handler. An implicit conversion uses it to mount RemoteAttachmentsServlet at
 * its own context path.
 */
package sss.openstar

import javax.servlet.http.HttpServlet
import org.eclipse.jetty.servlet.{ServletContextHandler, ServletHolder}
import sss.openstar.attachments.RemoteAttachmentsServlet
import sss.openstar.wallet.Wallet

import scala.collection.concurrent.TrieMap

package object nodebuilder {

  type AtomicWalletCacheMap[C <: Currency] = TrieMap[UniqueNodeIdentifier, Wallet[C]]

  def servletHandler(contextPath: String, servlet: HttpServlet): ServletContextHandler = {
    val h = new ServletContextHandler()
    h.setContextPath(contextPath)
    h.addServlet(new ServletHolder(servlet), "/*")
    h
  }

  implicit class RemoteAttachmentsServletToHandler(val s: RemoteAttachmentsServlet) extends AnyVal {
    def toHandler: ServletContextHandler = servletHandler(RemoteAttachmentsServlet.servletContext, s)
  }
}
