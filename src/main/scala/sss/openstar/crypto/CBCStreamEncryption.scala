/*
 * Wraps input streams in cipher streams, so bytes are encrypted or decrypted only as the caller
 * reads them.
 */
package sss.openstar.crypto

import sss.openstar.crypto.AESDetails.AESEncodedKey
import sss.openstar.crypto.CBCEncryption.{InitVector, cipher, newInitVector}

import java.io.InputStream
import javax.crypto.{Cipher, CipherInputStream}

/** CBCEncryption over streams, encrypting or decrypting lazily as the result is read. */
object CBCStreamEncryption {

  case class EncryptedStream(encrypted: InputStream, iv: InitVector)

  def encrypt(clear: InputStream, key: AESEncodedKey): EncryptedStream = {
    // Each stream gets a new random IV, which is returned with it. The decrypting side must
    // receive that IV along with the data.
    val iv = newInitVector(SeedBytes)
    EncryptedStream(new CipherInputStream(clear, cipher(Cipher.ENCRYPT_MODE, key, iv)), iv)
  }

  def decrypt(encrypted: InputStream, key: AESEncodedKey, iv: InitVector): InputStream =
    new CipherInputStream(encrypted, cipher(Cipher.DECRYPT_MODE, key, iv))
}
