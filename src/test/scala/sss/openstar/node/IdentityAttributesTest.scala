/*
 * Checks identity attributes set over the bridge: a bearer secret, of which only a hash is read
 * back, and an email address read back as it was set.
 */
package sss.openstar.node

import java.security.MessageDigest
import java.util.Base64

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import sss.openstar.ui.rpc._
import TestNode._

class IdentityAttributesTest {

  @Test
  def bearerAttributeKeepsTheHashOfTheSecretItReturns(): Unit = {
    val (_, sess) = newUser("bearer")
    val secret = await(bridge.createIdentityBearerAttribute(SessId(sess))).getValue
    // The secret is URL-safe Base64. What the node returns is the SHA-256 of its decoded bytes,
    // encoded as URL-safe Base64 without padding.
    val hash = MessageDigest.getInstance("SHA-256").digest(Base64.getUrlDecoder.decode(secret))
    assertEquals(Base64.getUrlEncoder.withoutPadding.encodeToString(hash),
      await(bridge.getHashedIdentityBearerAttribute(SessId(sess))).getValue)
  }

  @Test
  def emailSetIsReadBack(): Unit = {
    val (name, sess) = newUser("mail")
    assertEquals(s"$name@example.com", await(bridge.setEmail(SetEmailMessage(sess, s"$name@example.com"))).getValue)
    assertEquals(s"$name@example.com", await(bridge.getEmail(SessId(sess))).getValue)
  }
}
