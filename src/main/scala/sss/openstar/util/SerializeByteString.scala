package sss.openstar.util

import akka.util.ByteString
import sss.ancillary.Serialize.{ByteArrayDeSerialize, ByteArraySerializer, DeSerializeTarget, ToBytes}

object SerializeByteString {

  case class ByteStringSerializer(payload: ByteString) extends ToBytes {
    def toBytes: Array[Byte] = ByteArraySerializer(payload.toArray).toBytes
  }

  object ByteStringDeSerialize extends DeSerializeTarget {
    type t = ByteString
    def extract(bytes: Array[Byte]): (ByteString, Array[Byte]) = {
      val (payload, rest) = ByteArrayDeSerialize.extract(bytes)
      (ByteString(payload), rest)
    }
  }
}
