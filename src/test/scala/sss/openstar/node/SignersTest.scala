/*
 * Queries the test node's signer services. A new user's signers list one encrypted key file
 * signer. The set of all signers covers each signer and key type pair on offer. An AuthPlus link
 * for an Ed25519 tag returns a 32-byte public key.
 */
package sss.openstar.node

import akka.stream.scaladsl.Sink
import com.google.protobuf.ByteString
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import sss.openstar.ui.rpc._
import TestNode._

class SignersTest {

  @Test
  def userSignersListsTheKeyFileSigner(): Unit = {
    val (user, _) = newUser("us")
    assertEquals(Seq(ResultSignerDetails(user, "defaultTag",
      Some(SignerDescriptor("Curve25519", 1, "EncryptedKeyFileAccountSigner", "AutomaticSignerInteractionType")))),
      await(signers.userSigners(UserMessage(user))).details)
  }

  @Test
  def allSignersOffersEachSignerKind(): Unit = {
    val kinds = await(signers.allSigners(AllSignersMessage())).descriptors.map(d => (d.signerType, d.keyType)).toSet
    // Three key file key types, plus WebAuthn on ECDSA256 and AuthPlus on Curve25519 and Ed25519,
    // make six pairs.
    val keyFile = Seq("Curve25519", "Ed25519", "ECDSA256").map(("EncryptedKeyFileAccountSigner", _))
    assertEquals((keyFile ++ Seq(("WebAuthnAccountSigner", "ECDSA256"),
      ("AuthPlusAccountSigner", "Curve25519"), ("AuthPlusAccountSigner", "Ed25519"))).toSet, kinds)
  }

  @Test
  def createLinkReturnsTheRemoteKey(): Unit = {
    val user = newName("cl")
    val r = await(authPlus.createLink(CreateLinkMessage(Some(UserTagKey(user, "t1", ByteString.EMPTY, "Ed25519")), "d"))
      .runWith(Sink.seq))
    assertEquals(Seq((user, "t1", "Ed25519", 32)), r.map(_.getWhoTagKey).map(k => (k.user, k.tag, k.keyType, k.publicKey.size)))
  }
}
