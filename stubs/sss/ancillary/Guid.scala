// Stand-in for sss.ancillary.Guid: 16 random bytes, equal by content, printed as unpadded base64url.
package sss.ancillary

import java.nio.ByteBuffer
import java.util.UUID

import sss.ancillary.ByteArrayEncodedStrOps._

class Guid(val value: Array[Byte]) {
  override def equals(other: Any): Boolean = other match {
    case g: Guid => java.util.Arrays.equals(value, g.value)
    case _ => false
  }
  override def hashCode: Int = java.util.Arrays.hashCode(value)
  override def toString: String = value.toBase64Str
}

object Guid {
  def apply(): Guid = {
    val u = UUID.randomUUID()
    new Guid(ByteBuffer.allocate(16).putLong(u.getMostSignificantBits).putLong(u.getLeastSignificantBits).array())
  }
  def apply(value: Array[Byte]): Guid = new Guid(value)
  def apply(s: String): Guid = new Guid(s.fromBase64Str)
}
