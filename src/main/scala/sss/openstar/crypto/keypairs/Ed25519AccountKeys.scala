/*
 * Makes Ed25519 key pairs from a random seed, signs with that seed as the private key and checks
 * signatures against the public point. verify adds an exact key-length test in front of
 * verifyPrefix, and shared secrets are refused with a pointer to the Curve25519 factory.
 */
package sss.openstar.crypto.keypairs

import org.bouncycastle.math.ec.rfc8032.Ed25519
import sss.openstar.account.AccountKeysFactory
import sss.openstar.account.NodeSigner.KeyType
import sss.openstar.crypto.SeedBytes

/** Ed25519 signatures; the private key is the 32-byte RFC 8032 seed, the public key the 32-byte point. */
object Ed25519AccountKeys extends AccountKeysFactory {
  val keysType: KeyType = "Ed25519"

  def createKeyPair(): (Array[Byte], Array[Byte]) = {
    val seed = SeedBytes.secureSeed(Ed25519.SECRET_KEY_SIZE)
    val pk = new Array[Byte](Ed25519.PUBLIC_KEY_SIZE)
    Ed25519.generatePublicKey(seed, 0, pk, 0)
    (seed, pk)
  }

  def sign(privateKey: Array[Byte], message: Array[Byte]): Array[Byte] = {
    // A private key of the wrong length fails here with IllegalArgumentException, before anything
    // is signed.
    require(privateKey.length == Ed25519.SECRET_KEY_SIZE, s"Ed25519 private key must be ${Ed25519.SECRET_KEY_SIZE} bytes")
    val sig = new Array[Byte](Ed25519.SIGNATURE_SIZE)
    Ed25519.sign(privateKey, 0, message, 0, message.length, sig, 0)
    sig
  }

  /** Checks against the Ed25519 key in the first 32 bytes of publicKey. */
  private[keypairs] def verifyPrefix(publicKey: Array[Byte], message: Array[Byte], signature: Array[Byte]): Boolean =
    // A signature of the wrong length gives false without calling the library; only the first
    // PUBLIC_KEY_SIZE bytes of publicKey are used.
    signature.length == Ed25519.SIGNATURE_SIZE && Ed25519.verify(signature, 0, publicKey, 0, message, 0, message.length)

  def verify(publicKey: Array[Byte])(message: Array[Byte], signature: Array[Byte]): Boolean =
    // Unlike verifyPrefix, this gives false for a key that is longer or shorter than
    // PUBLIC_KEY_SIZE.
    publicKey.length == Ed25519.PUBLIC_KEY_SIZE && verifyPrefix(publicKey, message, signature)

  def createSharedSecret(privateKey: Array[Byte], publicKey: Array[Byte]): Array[Byte] =
    throw new UnsupportedOperationException(s"$keysType keys make no shared secrets, ${Curve25519AccountKeys.keysType} keys do")
}
