/*
 * Round-trips a multi-block message through AES CBC, streaming CBC and EC encryption. It checks
 * that a wrong key never gives back the clear text. wrongKeyFails accepts either a thrown error or
 * different bytes, since a wrong CBC key may fail on padding or decrypt to other bytes.
 */
package sss.openstar.crypto

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import sss.openstar.account.{AccountKeysFactory, TypedPublicKey}
import sss.openstar.crypto.AESDetails.generateAESKey
import sss.openstar.crypto.ECEncryption.CreateNewLocalKeySign
import sss.openstar.crypto.keypairs.{Curve25519AccountKeys, ECDSA256AccountKeys}

import java.io.ByteArrayInputStream
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration.DurationInt
import scala.concurrent.{Await, Future}
import scala.util.Try

class EncryptionTest {

  private val clear = ("a message longer than one AES block " * 3).getBytes

  private def wrongKeyFails(decrypt: => Array[Byte]): Unit =
    assertFalse(Try(decrypt).toOption.exists(_.sameElements(clear)))

  @Test
  def cbcRoundTripsAndFailsWithWrongKey(): Unit = {
    val key = generateAESKey()
    // The init vector is made from fresh seed bytes, turned into a string and back.
    val iv = CBCEncryption.initVector(CBCEncryption.newInitVector(SeedBytes).asString)
    val encrypted = CBCEncryption.encrypt(key, clear, iv)
    // The first 16 bytes of clear text must not appear in the cipher text.
    assertFalse(encrypted.containsSlice(clear.take(16)))
    assertArrayEquals(clear, CBCEncryption.decrypt(key, encrypted, iv))
    wrongKeyFails(CBCEncryption.decrypt(generateAESKey(), encrypted, iv))
  }

  @Test
  def streamRoundTripsAndFailsWithWrongKey(): Unit = {
    val key = generateAESKey()
    val enc = CBCStreamEncryption.encrypt(new ByteArrayInputStream(clear), key)
    val encrypted = enc.encrypted.readAllBytes()
    assertArrayEquals(clear, CBCStreamEncryption.decrypt(new ByteArrayInputStream(encrypted), key, enc.iv).readAllBytes())
    // Output from the stream encryption also decrypts with the one-shot CBC call, so both use the
    // same format.
    assertArrayEquals(clear, CBCEncryption.decrypt(key, encrypted, enc.iv))
    wrongKeyFails(CBCStreamEncryption.decrypt(new ByteArrayInputStream(encrypted), generateAESKey(), enc.iv).readAllBytes())
  }

  @Test
  def ecEncryptionDecryptsOnlyWithTheRecipientsKey(): Unit = {
    Seq(Curve25519AccountKeys, ECDSA256AccountKeys) foreach { keys =>
      // Makes ECEncryption create any key it needs with the key type under test.
      implicit val newKeys: CreateNewLocalKeySign = (_: String) => keys
      // Acts as the recipient's side: it derives the shared secret from the given private key and
      // the public key that decrypt passes in.
      def creator(privateKey: Array[Byte]): TypedPublicKey => Future[Array[Byte]] =
        other => Future(keys.createSharedSecret(privateKey, other.publicKey))
      val (privateKey, publicKey) = keys.createKeyPair()
      val (otherPrivateKey, _) = keys.createKeyPair()
      // The message goes through its base64 form, so encoding and decoding are covered too.
      val encoded = ECEncryption.encrypt(TypedPublicKey(publicKey, keys.keysType), clear).encodedAsBase64String
      val received = ECEncryption.fromBase64Encoded(encoded)
      assertArrayEquals(clear, Await.result(ECEncryption.decrypt(received, creator(privateKey)), 5.seconds), keys.keysType)
      // otherPrivateKey gives a different shared secret, so decryption must not return the clear
      // text.
      wrongKeyFails(Await.result(ECEncryption.decrypt(received, creator(otherPrivateKey)), 5.seconds))
    }
  }
}
