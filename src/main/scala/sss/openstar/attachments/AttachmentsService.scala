package sss.openstar.attachments

import java.io.InputStream

import sss.ancillary.{Guid, Logging}
import sss.openstar.UniqueNodeIdentifier
import sss.openstar.attachments.AttachmentsService.EncryptedAttachment
import sss.openstar.crypto.CBCEncryption.InitVector

import scala.util.Try

class AttachmentsService(localProviderName: String,
                         val localAttachmentsService: LocalAttachmentsService,
                         remoteAttachmentsService: RemoteAttachmentsService) extends Logging {

  require(localProviderName.nonEmpty, s"Local provider name '$localProviderName' must be a valid node id")

  /**
    *
    * @param provider The identifier of the node providing the attachment; local or remote node id.
    * @param guid     The attachment identifier that was issued by the node that has provided the attachment.
    * @param name     The name of the attachment.
    * @return the attachment if found, None if not found or on error
    */
  def find(provider: UniqueNodeIdentifier, guid: Guid, name: String): Option[EncryptedAttachment] = {
    // Only non-fatal exceptions are caught. The recover turns each one into a logged None, so get
    // never throws, and a failed lookup looks the same as a missing attachment.
    Try {
      // An exact match on the node id selects the local store. Every other provider is looked up
      // remotely.
      if (provider == localProviderName) localAttachmentsService.find(guid, name)
      else remoteAttachmentsService.find(provider, guid, name)
    } recover {
      case t: Throwable =>
        log.error(s"Error getting file ${provider}, ${name}, $guid", t)
        None
    } get
  }

}

object AttachmentsService {

  case class EncryptedAttachment(input: InputStream, guid: Guid, name: String, mimeType: String, encryptedLen: Long, iv: InitVector)

}
