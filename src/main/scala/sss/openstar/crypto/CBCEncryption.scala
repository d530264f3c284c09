/*
 * Encrypts and decrypts whole byte arrays with AES/CBC, building a fresh Cipher for each call from
 * the key and the IV.
 */
package sss.openstar.crypto

import sss.ancillary.ByteArrayEncodedStrOps._
import sss.openstar.crypto.AESDetails.AESEncodedKey

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec

/** AES/CBC with PKCS5 padding and a 16-byte IV. */
object CBCEncryption {

  case class InitVector(bytes: Array[Byte]) {
    def asString: String = bytes.toBase64Str
  }

  /**
   * 16 bytes is the AES block size, which CBC requires for its IV.
   */
  private[crypto] val IvSize = 16

  def initVector(bytes: Array[Byte]): InitVector = InitVector(bytes)

  def initVector(asString: String): InitVector = InitVector(asString.fromBase64Str)

  def newInitVector(seedBytes: SeedBytes): InitVector = InitVector(seedBytes.secureSeed(IvSize))

  private[crypto] def cipher(mode: Int, key: AESEncodedKey, iv: InitVector): Cipher = {
    val c = Cipher.getInstance("AES/CBC/PKCS5Padding")
    // Because a new Cipher is built per call, concurrent calls share no cipher state.
    c.init(mode, key.secretKey, new IvParameterSpec(iv.bytes))
    c
  }

  def encrypt(key: AESEncodedKey, clear: Array[Byte], iv: InitVector): Array[Byte] =
    cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(clear)

  /**
   * Decryption needs the same key and IV used to encrypt. A wrong key or altered data can throw on
   * the padding check or give wrong bytes.
   */
  def decrypt(key: AESEncodedKey, encrypted: Array[Byte], iv: InitVector): Array[Byte] =
    cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(encrypted)
}
