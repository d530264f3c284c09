package sss.openstar.crypto

import sss.openstar.util.HashedSecret

import javax.crypto.spec.SecretKeySpec

/** AES-256 keys. */
object AESDetails {

  case class AESEncodedKey(value: Array[Byte]) {
    private[crypto] def secretKey = new SecretKeySpec(value, "AES")
  }

  private val KeySize = 32

  def generateAESKey(): AESEncodedKey = AESEncodedKey(SeedBytes.secureSeed(KeySize))

  /** Derives the key from a shared secret (SHA-256), so both parties get the same key. */
  def aesKeyFromByteArray(bytes: Array[Byte]): AESEncodedKey =
    AESEncodedKey(HashedSecret.hashSecret(bytes).bytes)
}
