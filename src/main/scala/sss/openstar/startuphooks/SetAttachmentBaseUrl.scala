/*
 * A startup hook that publishes the node's attachments base URL as an identity attribute. On
 * DoNextHook it builds the URL off the actor thread, either from the
 * provider.attachments.urlprefix setting or from the node's own host, HTTP port and attachments
 * servlet path, and may ask UPnP to open that port. It then writes the URL through
 * IdentityAttributes, logs the outcome and pipes HookDone back to itself so the hook chain can
 * move on.
 */
package sss.openstar.startuphooks

import akka.actor.{ActorContext, ActorRef, Status}
import akka.actor.Actor.Receive
import akka.pattern.pipe
import com.typesafe.config.Config
import sss.ancillary.{Logging, ServerConfig}
import sss.openstar.StartupHooks.{DoNextHook, HookDone, NextHook, NextHookImpl}
import sss.openstar.account.NodeIdentity
import sss.openstar.attachments.RemoteAttachmentsServlet
import sss.openstar.chains.TxWriterActor.InternalCommit
import sss.openstar.controller.IdentityAttributes
import sss.openstar.identityledger.IdentityServiceQuery
import sss.openstar.network.{NetworkInterface, UPnP}
import sss.openstar.tools.SendTxSupport.SendTx

import scala.concurrent.Future

class SetAttachmentBaseUrl(nodeIdentity: NodeIdentity,
                           httpConfig: ServerConfig,
                           networkInterface: NetworkInterface,
                           config: Config,
                           uPnPOpt: Option[UPnP],
                           override val nextHook: NextHook)
                          (implicit identityServiceQuery: IdentityServiceQuery,
                           sendTx: SendTx) extends NextHookImpl with Logging {

  def setAttachmentUrl(self: ActorRef, context: ActorContext): Receive = handleHookDone(self, context) orElse {
    // A failed future from pipeTo arrives here as Status.Failure; the hooks after this one still run.
    case Status.Failure(e) =>
      log.error("Could not set the attachments url", e)
      self ! HookDone

    case DoNextHook =>
      import context.dispatcher
      val setAttachmentUrlF: Future[HookDone.type] = Future {
        val prefixPath = "provider.attachments.urlprefix"
        if (!config.hasPath(prefixPath)) {
          val host = networkInterface.ownSocketAddress.getHostString
          val port = httpConfig.httpPort

          // Try UPnP to open port on the LAN
          uPnPOpt foreach { uPnP =>
            uPnP.addPort(port)
          }

          val contextPath = if (RemoteAttachmentsServlet.servletContext.startsWith("/"))
            RemoteAttachmentsServlet.servletContext
          else "/" + RemoteAttachmentsServlet.servletContext

          s"http://$host:$port$contextPath"
        } else {
          log.info("Using config file prefix url at {}", prefixPath)
          config.getString(prefixPath)
        }

      } flatMap { baseUrl =>
        // None means the attribute already holds this URL, and InternalCommit means the change was
        // committed. Any other result is only logged as a warning, and the hook still finishes
        // with HookDone.
        val setF = IdentityAttributes.setAttachmentBaseUrl(nodeIdentity, baseUrl)
        setF map {
          case None =>
            log.info("No change required {} url is already {}",
              nodeIdentity.id, baseUrl)

          case Some(_: InternalCommit) =>
            log.info("{} url set to {}",
              nodeIdentity.id, baseUrl)

          case Some(other) =>
            log.warn("{} url not set to {}: Error {}",
              nodeIdentity.id, baseUrl, other)
        } map {_ => HookDone}
      }

      // Piping keeps the actor from blocking: success sends HookDone to self, and failure sends
      // the Status.Failure handled above.
      setAttachmentUrlF pipeTo self
  }

}
