package sss.openstar.crypto.keypairs

import org.bouncycastle.math.ec.rfc7748.X25519
import org.bouncycastle.math.ec.rfc8032.Ed25519
import sss.openstar.account.AccountKeysFactory
import sss.openstar.account.NodeSigner.KeyType

import java.nio.charset.StandardCharsets
import java.security.MessageDigest

/**
 * One 32-byte seed (the private key) gives an Ed25519 signing key and an X25519 agreement key,
 * the latter from SHA-256("X25519" ++ seed) so the two uses are domain separated.
 * The public key is the Ed25519 public key (32 bytes) followed by the X25519 public key (32 bytes).
 */
object Curve25519AccountKeys extends AccountKeysFactory {
  val keysType: KeyType = "Curve25519"

  private val PublicKeySize = Ed25519.PUBLIC_KEY_SIZE + X25519.POINT_SIZE

  private def x25519Private(seed: Array[Byte]): Array[Byte] = {
    val md = MessageDigest.getInstance("SHA-256")
    md.update("X25519".getBytes(StandardCharsets.UTF_8))
    md.digest(seed)
  }

  def createKeyPair(): (Array[Byte], Array[Byte]) = {
    val (seed, edPk) = Ed25519AccountKeys.createKeyPair()
    val xPk = new Array[Byte](X25519.POINT_SIZE)
    X25519.generatePublicKey(x25519Private(seed), 0, xPk, 0)
    (seed, edPk ++ xPk)
  }

  def sign(privateKey: Array[Byte], message: Array[Byte]): Array[Byte] =
    Ed25519AccountKeys.sign(privateKey, message)

  def verify(publicKey: Array[Byte])(message: Array[Byte], signature: Array[Byte]): Boolean =
    publicKey.length == PublicKeySize && Ed25519AccountKeys.verifyPrefix(publicKey, message, signature)

  def createSharedSecret(privateKey: Array[Byte], publicKey: Array[Byte]): Array[Byte] = {
    require(publicKey.length == PublicKeySize, s"Not a $keysType public key")
    val secret = new Array[Byte](X25519.POINT_SIZE)
    require(X25519.calculateAgreement(x25519Private(privateKey), 0, publicKey, Ed25519.PUBLIC_KEY_SIZE, secret, 0),
      "No shared secret with a small-order point")
    secret
  }
}
