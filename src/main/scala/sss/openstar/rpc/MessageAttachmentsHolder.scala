/*
 * Tracks attachment metadata per message Guid in an AtomicReference holding an immutable map, so
 * callers on different threads can read and change it without locks. Every write rebuilds the map
 * inside updateAndGet. A missing entry defaults to an empty MessageAttachments tagged with the
 * provider name given at construction.
 */
package sss.openstar.rpc

import java.util.concurrent.atomic.AtomicReference

import sss.ancillary.Guid
import sss.openstar.UniqueNodeIdentifier
import sss.openstar.message.payloads.MessageEcryption.{AttachmentDetails, MessageAttachments}

class MessageAttachmentsHolder(
                                attachmentProviderName: UniqueNodeIdentifier) {

  private val ref = new AtomicReference[Map[Guid, MessageAttachments]](Map())

  def clear(): Unit = ref.set(Map())

  def apply(guid: Guid): MessageAttachments = {
    // updateAndGet may rerun this function under contention, so it only builds a map. The default
    // entry is stored as well as returned, so later addDetails calls extend it.
    ref.updateAndGet { currentMap =>
      currentMap + (guid -> currentMap.getOrElse(guid,
        MessageAttachments(attachmentProviderName)))
    }(guid)
  }

  def apply(guid: Guid, attachments: MessageAttachments): Unit = {
    ref.updateAndGet { currentMap =>
      currentMap + (guid -> attachments)
    }
  }

  def addDetails(guid: Guid, details: AttachmentDetails): Unit = {
    ref.updateAndGet(currentMap => {
      val attachments = currentMap.getOrElse(guid,
        MessageAttachments(attachmentProviderName))

      // replace any existing details with the same name
      val newDetails = attachments.attachmentDetails.filter(ad => ad.name != details.name) :+ details
      currentMap + (guid -> attachments.copy(attachmentDetails = newDetails))
    })
  }

  /**
   * Unlike apply, this read never inserts a default, so unknown Guids give None.
   */
  def getAttachments(guid: Guid): Option[MessageAttachments] = {
    ref.get().get(guid)
  }
}
