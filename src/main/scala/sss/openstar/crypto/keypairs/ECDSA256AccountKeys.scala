package sss.openstar.crypto.keypairs

import sss.openstar.account.AccountKeysFactory
import sss.openstar.account.NodeSigner.KeyType

import java.security.spec.{ECGenParameterSpec, PKCS8EncodedKeySpec, X509EncodedKeySpec}
import java.security.{KeyFactory, KeyPairGenerator, Signature}
import javax.crypto.KeyAgreement
import scala.util.Try

/**
 * ECDSA on P-256 with SHA-256 (WebAuthn ES256). Public keys are X.509 SubjectPublicKeyInfo DER,
 * private keys PKCS#8 DER, signatures ASN.1 DER; shared secrets are ECDH x-coordinates (32 bytes).
 */
object ECDSA256AccountKeys extends AccountKeysFactory {
  val keysType: KeyType = "ECDSA256"

  private def keyFactory = KeyFactory.getInstance("EC")

  def createKeyPair(): (Array[Byte], Array[Byte]) = {
    val gen = KeyPairGenerator.getInstance("EC")
    gen.initialize(new ECGenParameterSpec("secp256r1"))
    val kp = gen.generateKeyPair()
    (kp.getPrivate.getEncoded, kp.getPublic.getEncoded)
  }

  def sign(privateKey: Array[Byte], message: Array[Byte]): Array[Byte] = {
    val s = Signature.getInstance("SHA256withECDSA")
    s.initSign(keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privateKey)))
    s.update(message)
    s.sign()
  }

  def verify(publicKey: Array[Byte])(message: Array[Byte], signature: Array[Byte]): Boolean = Try {
    val s = Signature.getInstance("SHA256withECDSA")
    s.initVerify(keyFactory.generatePublic(new X509EncodedKeySpec(publicKey)))
    s.update(message)
    s.verify(signature)
  }.getOrElse(false)

  // The DummyImplicit keeps this uncurried form apart from the curried one after erasure.
  def verify(publicKey: Array[Byte], message: Array[Byte], signature: Array[Byte])(implicit d: DummyImplicit): Boolean =
    verify(publicKey)(message, signature)

  def createSharedSecret(privateKey: Array[Byte], publicKey: Array[Byte]): Array[Byte] = {
    val ka = KeyAgreement.getInstance("ECDH")
    ka.init(keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privateKey)))
    ka.doPhase(keyFactory.generatePublic(new X509EncodedKeySpec(publicKey)), true)
    ka.generateSecret()
  }
}
