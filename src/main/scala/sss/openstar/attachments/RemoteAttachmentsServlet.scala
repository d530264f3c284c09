/*
 * Streams stored attachments over HTTP, looked up by guid and name in the local attachments
 * service, with mime type, IV and encrypted length sent in custom headers. A listing route answers
 * only loopback callers.
 */
package sss.openstar.attachments

import java.net.InetAddress

import org.scalatra._
import sss.ancillary.{Guid, Logging}

object RemoteAttachmentsServlet {
  /**
   * Header names the GET route sets on each response, so clients can recover the mime type, IV and
   * encrypted length.
   */
  val servletContext = "/attachments"
  val osMimeHeader = "os_mime"
  val osIvHeader = "os_iv"
  val osEncLenHeader = "os_enc_len"
}

class  RemoteAttachmentsServlet(localAttachmentsService: LocalAttachmentsService)
     extends ScalatraServlet with Logging {

  // Every row, owners and IVs among them, so only this machine is answered
  get("/list"){
    if (InetAddress.getByName(request.getRemoteAddr).isLoopbackAddress) localAttachmentsService.table.map(_.toString)
    else Forbidden()
  }

  get("/:guid/:name") {
    val guidStr = params("guid")
    val guid = Guid(guidStr)
    val nameStr = params("name")
    val attachmentOpt = localAttachmentsService.find(guid, nameStr)
    try {
      attachmentOpt match {
        case None =>
          NotFound(s"$guid/$nameStr not found on this server")

        case Some(attachment) =>
          // Headers go out before transferTo, because body bytes can commit the response and later
          // headers would be lost.
          response.setHeader(RemoteAttachmentsServlet.osEncLenHeader, attachment.encryptedLen.toString)
          response.setHeader(RemoteAttachmentsServlet.osIvHeader, attachment.iv.asString)
          response.setHeader(RemoteAttachmentsServlet.osMimeHeader, attachment.mimeType)
          // transferTo copies the whole stream and returns the byte count that is logged.
          val wrote = attachment.input.transferTo(response.getOutputStream)
          log.debug(s"wrote $wrote for guid/name $guid $nameStr")
      }
    } finally {
      // the stream is released whether or not the transfer succeeded
      attachmentOpt.foreach(_.input.close())
    }
  }

}
