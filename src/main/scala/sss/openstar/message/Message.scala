package sss.openstar.message

import java.util.zip.CRC32

import akka.util.ByteString
import sss.ancillary.Guid

case class Message(msgPayload: MessagePayload, guid: Guid, parentGuid: Option[Guid])

/**
  * A message's content: its type, the serializer version, the serialized composite and a CRC32
  * of it, so corrupted content decodes to nothing.
  */
case class MessagePayload(payloadType: Byte, version: Byte, payload: ByteString, checksum: Long) {
  def isIntact: Boolean = checksum == MessagePayload.crc(payload)
}

object MessagePayload {
  val currentVersion: Byte = 1

  def crc(bytes: ByteString): Long = {
    val c = new CRC32()
    c.update(bytes.toArray)
    c.getValue
  }

  def apply(payloadType: Byte, bytes: Array[Byte]): MessagePayload = {
    val b = ByteString(bytes)
    MessagePayload(payloadType, currentVersion, b, crc(b))
  }
}

/** Something that can be merged into a MessageComposite. */
trait MessageUpdater

/** A decoded message; apply merges a child (updater) into it, giving the new parent. */
trait MessageComposite extends MessageUpdater {
  def apply[C >: MessageComposite](m: MessageUpdater): C
}
