/*
 * Fetches an encrypted attachment from a remote provider over a URL. find turns the provider into
 * a URL prefix with the supplied function, then builds the URL with toUrl. For HTTP connections it
 * accepts only status 200 before toEncryptedAttachment reads the headers and wraps the open body
 * stream. Any failure along the way is logged and becomes None.
 */
package sss.openstar.attachments

import java.net.{HttpURLConnection, URL, URLConnection, URLEncoder}
import java.nio.charset.StandardCharsets

import sss.ancillary.{FailWithException, Guid, Logging}
import sss.openstar.UniqueNodeIdentifier
import sss.openstar.attachments.AttachmentsService.EncryptedAttachment
import sss.openstar.attachments.RemoteAttachmentsService.GetProviderPrefix
import sss.openstar.crypto.CBCEncryption

import scala.util.{Failure, Success, Try}

object RemoteAttachmentsService {
  /**
   * Maps a provider identifier to its URL prefix; None makes find fail for that provider.
   */
  type GetProviderPrefix = String => Option[String]
}

class RemoteAttachmentsService(getProviderPrefix: GetProviderPrefix) extends Logging {

  def find(remoteProvider: UniqueNodeIdentifier, guid: Guid, name: String)
  : Option[EncryptedAttachment] = {

    val t = Try {

      // fail throws inside the Try, so a missing prefix ends as a logged None instead of escaping
      // find.
      val prefix = getProviderPrefix(remoteProvider).getOrElse(FailWithException.fail(s"Failed to get url for remote provider $remoteProvider, cannot retrieve attachments"))
      val url = toUrl(prefix, guid, name)
      val connection = url.openConnection()

      connection match {
        case hc: HttpURLConnection =>
          hc.getResponseCode match {
            case 200 => toEncryptedAttachment(hc, guid, name)
            case other =>
              FailWithException
                .fail(s"Remote provider $remoteProvider with url $url returned bad code ${other}")
          }
        // Connections that are not HTTP have no status code to check, so their headers and body
        // are read directly.
        case _ => toEncryptedAttachment(connection, guid, name)
      }

    }

    t match {
      case Failure(e) =>
        log.error(s"Failed to get $name" +
          s" from provider $remoteProvider", e)
        None
      case Success(goodResult) => Some(goodResult)
    }
  }

  private def toEncryptedAttachment(conn: URLConnection, guid: Guid, name: String): EncryptedAttachment = {
    // A missing mime header becomes an empty string rather than null.
    val mime = Option(conn
      .getHeaderField(RemoteAttachmentsServlet.osMimeHeader))
      .getOrElse("")
    // A missing or non-numeric length header gives 0 instead of failing the fetch.
    val encLen = Try(conn
      .getHeaderField(RemoteAttachmentsServlet.osEncLenHeader)
      .toLong).getOrElse(0L)
    val ivStr = conn.getHeaderField(RemoteAttachmentsServlet.osIvHeader)
    val iv = CBCEncryption.initVector(ivStr)
    // The stream is returned open, so the caller must close it.
    val in =  conn.getInputStream
    EncryptedAttachment(in, guid, name, mime, encLen, iv)
  }

  private def toUrl(prefix: String, guid: Guid, name: String): URL = {
    val prefixSlash = if (prefix.endsWith("/")) prefix else prefix + "/"
    // URLEncoder uses form encoding, which gives "a+b.txt" for "a b.txt"; a path needs "a%20b.txt".
    val encodedName = URLEncoder.encode(name,StandardCharsets.UTF_8.name()).replace("+", "%20")
    val encodedGuid = URLEncoder.encode(guid.toString,StandardCharsets.UTF_8.name())
    val suffix =  s"${encodedGuid}/${encodedName}"
    new URL(prefixSlash + suffix)
  }

}
