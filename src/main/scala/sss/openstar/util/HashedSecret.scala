package sss.openstar.util

import sss.ancillary.ByteArrayEncodedStrOps._

import java.security.MessageDigest

/** The SHA-256 hash of a bearer secret; only the hash is stored. */
case class HashedSecret(bytes: Array[Byte]) {
  def hashedSecretAsString: String = HashedSecret.asUrlSafeBase64String(bytes)
}

object HashedSecret {
  def hashSecret(secret: Array[Byte]): HashedSecret =
    HashedSecret(MessageDigest.getInstance("SHA-256").digest(secret))

  def asUrlSafeBase64String(bytes: Array[Byte]): String = bytes.toBase64Str
}
