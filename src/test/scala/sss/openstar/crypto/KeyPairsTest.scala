/*
 * Checks that each key type's signatures fail under another key, an altered message or a flipped
 * bit. It also checks that key agreement gives both sides the same secret, and a different one
 * when a third key is used.
 */
package sss.openstar.crypto

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import sss.openstar.account.AccountKeysFactory
import sss.openstar.crypto.keypairs.{Curve25519AccountKeys, ECDSA256AccountKeys, Ed25519AccountKeys}

class KeyPairsTest {

  private val message = "sign me".getBytes

  private def signatureChecks(keys: AccountKeysFactory): Unit = {
    val (privateKey, publicKey) = keys.createKeyPair()
    val (_, otherPublicKey) = keys.createKeyPair()
    val sig = keys.sign(privateKey, message)
    assertTrue(keys.verify(publicKey)(message, sig), s"${keys.keysType} own key")
    assertFalse(keys.verify(otherPublicKey)(message, sig), s"${keys.keysType} other key")
    assertFalse(keys.verify(publicKey)("sign mE".getBytes, sig), s"${keys.keysType} altered message")
    val alteredSig = sig.clone()
    // Flips the lowest bit of the middle byte of the signature.
    alteredSig(alteredSig.length / 2) = (alteredSig(alteredSig.length / 2) ^ 1).toByte
    assertFalse(keys.verify(publicKey)(message, alteredSig), s"${keys.keysType} altered signature")
  }

  private def sharedSecretChecks(keys: AccountKeysFactory): Unit = {
    val (alicePrivate, alicePublic) = keys.createKeyPair()
    val (bobPrivate, bobPublic) = keys.createKeyPair()
    val (_, evePublic) = keys.createKeyPair()
    val secret = keys.createSharedSecret(alicePrivate, bobPublic)
    assertArrayEquals(secret, keys.createSharedSecret(bobPrivate, alicePublic), s"${keys.keysType} both sides")
    assertFalse(secret.sameElements(keys.createSharedSecret(alicePrivate, evePublic)), s"${keys.keysType} other peer")
  }

  @Test
  def curve25519SignsAndAgreesWithOneKeyPair(): Unit = {
    signatureChecks(Curve25519AccountKeys)
    sharedSecretChecks(Curve25519AccountKeys)
  }

  @Test
  def ed25519Signs(): Unit = signatureChecks(Ed25519AccountKeys)

  @Test
  def ecdsa256SignsAndAgrees(): Unit = {
    signatureChecks(ECDSA256AccountKeys)
    sharedSecretChecks(ECDSA256AccountKeys)
    val (privateKey, publicKey) = ECDSA256AccountKeys.createKeyPair()
    // Also checks the verify overload that takes key, message and signature together.
    assertTrue(ECDSA256AccountKeys.verify(publicKey, message, ECDSA256AccountKeys.sign(privateKey, message)))
  }
}
