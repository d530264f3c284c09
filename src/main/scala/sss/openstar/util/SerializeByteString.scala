/*
 * Connects akka ByteString to the byte-array serialization. Writing turns the payload into an
 * array and passes it to ByteArraySerializer. Reading wraps the decoded array back into a
 * ByteString.
 */
package sss.openstar.util

import akka.util.ByteString
import sss.ancillary.Serialize.{ByteArrayDeSerialize, ByteArraySerializer, DeSerializeTarget, ToBytes}

object SerializeByteString {

  case class ByteStringSerializer(payload: ByteString) extends ToBytes {
    def toBytes: Array[Byte] = ByteArraySerializer(payload.toArray).toBytes
  }

  val ByteStringDeSerialize: DeSerializeTarget { type t = ByteString } = ByteArrayDeSerialize(ByteString(_))
}
