/*
 * Checks who may spend an output under SingleIdentityEnc and SaleOrReturnSecretEnc. Each check
 * gives a fixed three-part signature, a signer id and a block height in SpendContext.
 */
package sss.openstar.contract

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class EncumbranceTest {

  private val signature = Seq("id", "tag", "sig").map(_.getBytes)
  private val secret = "secret".getBytes

  private def by(signer: String, height: Long = 1) = SpendContext(height, Some(signer))

  @Test
  def onlyTheOwnerSpendsASingleIdentityOutput(): Unit = {
    val enc = SingleIdentityEnc("alice")
    assertTrue(enc.decumber(signature, by("alice"), SingleIdentityDec))
    assertFalse(enc.decumber(signature, by("bob"), SingleIdentityDec))
    // A context with no signer is refused.
    assertFalse(enc.decumber(signature, SpendContext(1, None), SingleIdentityDec))
  }

  @Test
  def claimantWithSecretBeforeReturnHeightSenderFromIt(): Unit = {
    // Bob may claim with the secret up to height 9. From height 10 only alice may take the output
    // back, without the secret.
    val enc = SaleOrReturnSecretEnc("alice", "bob", Some(secret), 10L)
    assertTrue(enc.decumber(signature :+ secret, by("bob", 9), SaleSecretDec))
    assertFalse(enc.decumber(signature :+ "guess".getBytes, by("bob", 9), SaleSecretDec))
    assertFalse(enc.decumber(signature :+ secret, by("carol", 9), SaleSecretDec))
    assertFalse(enc.decumber(signature, by("alice", 9), SingleIdentityDec))
    assertFalse(enc.decumber(signature :+ secret, by("bob", 10), SaleSecretDec))
    assertTrue(enc.decumber(signature, by("alice", 10), SingleIdentityDec))
  }
}
