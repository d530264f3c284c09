/*
 * Checks host encryption over the bridge: encrypting text gives something other than the text, and
 * decrypting that gives the text back.
 */
package sss.openstar.node

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import sss.openstar.ui.rpc._
import TestNode._

class HostCryptoTest {

  @Test
  def hostEncryptThenDecrypt(): Unit = {
    val enc = await(bridge.hostEncrypt(HostEncrypDecryptMessage("secret text"))).getValue
    assertNotEquals("secret text", enc)
    assertEquals("secret text", await(bridge.hostDecrypt(HostEncrypDecryptMessage(enc))).getValue)
  }
}
