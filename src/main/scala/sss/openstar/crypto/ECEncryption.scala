package sss.openstar.crypto

import scorex.crypto.signatures.PublicKey
import sss.ancillary.ByteArrayEncodedStrOps._
import sss.ancillary.Serialize._
import sss.openstar.account.NodeSigner.KeyType
import sss.openstar.account.{AccountKeysFactory, TypedPublicKey}
import sss.openstar.crypto.AESDetails.aesKeyFromByteArray
import sss.openstar.crypto.CBCEncryption.InitVector

import scala.concurrent.{ExecutionContext, Future}

/**
 * Encryption to a public key: an ephemeral key pair of the recipient's key type makes a shared
 * secret with the recipient's key, which gives the AES key for CBCEncryption.
 */
object ECEncryption {

  /** The key algorithm for the ephemeral key pair of a key type. */
  trait CreateNewLocalKeySign {
    def apply(keyType: KeyType): AccountKeysFactory
  }

  case class ECEncrypted(ephemeralKey: TypedPublicKey, iv: InitVector, encrypted: Array[Byte]) {
    def encodedAsBase64String: String =
      (StringSerializer(ephemeralKey.keyType) ++
        ByteArraySerializer(ephemeralKey.publicKey) ++
        ByteArraySerializer(iv.bytes) ++
        ByteArraySerializer(encrypted)).toBytes.toBase64Str
  }

  def fromBase64Encoded(s: String): ECEncrypted = {
    val (keyType, r1) = StringDeSerialize.extract(s.fromBase64Str)
    val (publicKey, r2) = ByteArrayDeSerialize.extract(r1)
    val (iv, r3) = ByteArrayDeSerialize.extract(r2)
    val (encrypted, rest) = ByteArrayDeSerialize.extract(r3)
    require(rest.isEmpty, "Trailing bytes after the encrypted message")
    ECEncrypted(TypedPublicKey(PublicKey(publicKey), keyType), InitVector(iv), encrypted)
  }

  def encrypt(to: TypedPublicKey, clear: Array[Byte])(implicit createNewLocalKeySign: CreateNewLocalKeySign): ECEncrypted = {
    val keys = createNewLocalKeySign(to.keyType)
    val (privateKey, publicKey) = keys.createKeyPair()
    val iv = CBCEncryption.newInitVector(SeedBytes)
    val aesKey = aesKeyFromByteArray(keys.createSharedSecret(privateKey, to.publicKey))
    ECEncrypted(TypedPublicKey(PublicKey(publicKey), to.keyType), iv, CBCEncryption.encrypt(aesKey, clear, iv))
  }

  /** sharedSecretCreator makes the shared secret of the recipient's private key with a public key. */
  def decrypt(e: ECEncrypted, sharedSecretCreator: TypedPublicKey => Future[Array[Byte]])
             (implicit ec: ExecutionContext): Future[Array[Byte]] =
    sharedSecretCreator(e.ephemeralKey) map { secret =>
      CBCEncryption.decrypt(aesKeyFromByteArray(secret), e.encrypted, e.iv)
    }
}
