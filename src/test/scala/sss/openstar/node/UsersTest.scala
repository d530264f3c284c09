/*
 * Runs user creation and login against the shared test node through its gRPC clients. It covers
 * three kinds of user: key-file users with a password, WebAuthn users whose P-256 private key the
 * test holds to sign the login challenge, and users linked to the remote signing service. It also
 * checks the welcome coins and their message, the signer details that get registered, logout,
 * counting and paging identities by a name prefix, and the problems for an empty name or a wrong
 * password. A last check covers a WebAuthn signature request that is never answered. The
 * companion's helpers give each call a fresh random session id.
 */
package sss.openstar.node

import java.security.spec.ECGenParameterSpec
import java.security.{KeyPair, KeyPairGenerator, Signature}
import java.util.UUID

import akka.stream.scaladsl.Sink
import com.google.protobuf.ByteString
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import scorex.crypto.signatures.{Signature => ScorexSignature}
import sss.openstar.account.impl.webauthn.WebAuthnSignatures
import sss.openstar.network.MessageEventBus
import sss.openstar.ui.rpc._
import TestNode._

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

object UsersTest {
  /**
   * A random UUID, so each call gets a distinct session id without going through newName.
   */
  def sess(): String = UUID.randomUUID().toString

  def ecKeys(): KeyPair = {
    val gen = KeyPairGenerator.getInstance("EC")
    // secp256r1 is the P-256 curve, which fits the "ECDSA256" key type registered below and the
    // SHA256withECDSA signature made in the WebAuthn login test.
    gen.initialize(new ECGenParameterSpec("secp256r1"))
    gen.generateKeyPair()
  }

  /** Registers `user` with a WebAuthn ECDSA P-256 key the client holds. */
  def createWebAuthnUser(user: String, keys: KeyPair, s: String = sess()): ResultCreateUser =
    // The public key goes over in its standard X.509 encoding, and "cred" comes back as the
    // credential id in the signer details checked later.
    await(bridge.createUserBasic(CreateUserBasicMessage(s, user, Some("cred"),
      ByteString.copyFrom(keys.getPublic.getEncoded), "ECDSA256", 3, "WebAuthnAccountSigner", "ManualSignerInteractionType")))

  /** The login answers (a challenge to sign, then the session) of `user` by a signer of `signerType`. */
  def loginAnswers(user: String, signerType: String, password: Option[String] = None) =
    // Sink.queue lets a test pull the answers one at a time. For WebAuthn the first answer is the
    // challenge and the second is the session, after which the queue gives None.
    bridge.login(LoginMessage(sess(), user, "defaultTag", signerType, password)).runWith(Sink.queue[ResultLogin]())
}

class UsersTest {
  import UsersTest._

  @Test
  def createUserWithKeyFileGetsWelcomeCoinsFromHost(): Unit = {
    val (_, s) = newUser("kf")
    assertEquals(10L, balance(s))
    val msgs = await(bridge.fetchMessages(FetchMessagesMessage(s, 0, 10)).runWith(Sink.seq))
    // The welcome coins show up as a single message from the node's identity that carries 10
    // coins.
    assertEquals(Seq((nodeId, Some(10L))), msgs.map(m => (m.from, m.coins)))
  }

  @Test
  def createUserBasicRegistersTheClientsSigner(): Unit = {
    val user = newName("basic")
    val s = sess()
    assertEquals(s, createWebAuthnUser(user, ecKeys(), s).getValue)
    assertEquals(Seq(ResultSignerDetails(user, "defaultTag",
      Some(SignerDescriptor("ECDSA256", 3, "WebAuthnAccountSigner", "ManualSignerInteractionType")), "cred")),
      await(signers.userSigners(UserMessage(user))).details)
  }

  @Test
  def loginWithKeyFileAndPassword(): Unit = {
    val (user, _) = newUser("lkf")
    assertTrue(await(bridge.countMessages(SessId(login(user, password)))).either.isValue)
  }

  @Test
  def loginWithWebAuthnSignsTheChallenge(): Unit = {
    val user = newName("wa")
    val keys = ecKeys()
    createWebAuthnUser(user, keys)
    val q = loginAnswers(user, "WebAuthnAccountSigner")
    // The first answer holds the challenge bytes. The node sends the session only after
    // webAuthnSig delivers a valid signature of those bytes.
    val challenge = await(q.pull()).get.getMessageToSign.toByteArray
    val sig = Signature.getInstance("SHA256withECDSA")
    sig.initSign(keys.getPrivate)
    sig.update(challenge)
    assertEquals(None, await(bridge.webAuthnSig(WebAuthnSigMessage(user, ByteString.copyFrom(sig.sign())))).problem)
    val s = await(q.pull()).get.getSessId
    assertTrue(await(bridge.countMessages(SessId(s))).either.isValue)
    // Pulling a third time gives None because the stream completed after it sent the session.
    assertEquals(None, await(q.pull()), "the answer ends the login stream")
  }

  @Test
  def aSignatureRequestFailsOnceItsToleranceHasPassed(): Unit = {
    // Built directly, with 100 as its first argument. Nothing ever answers "late", so the
    // request's future must have failed within 5 seconds, and a response arriving afterwards is
    // refused with false.
    val sigs = new WebAuthnSignatures(100)(new MessageEventBus()(system))
    val request = sigs.requestSignature("late", Array[Byte](1))
    assertTrue(Await.ready(request, 5.seconds).value.get.isFailure)
    assertFalse(sigs.respondToSignatureRequest("late", ScorexSignature(Array[Byte](2))))
  }

  @Test
  def loginWithRemoteSigningService(): Unit = {
    val user = newName("ap")
    // The link asks for an Ed25519 key for user/defaultTag, and the public key and key type it
    // returns are registered as the user's AuthPlusAccountSigner. Login can then sign through the
    // link with no challenge step, so the first answer is already the session.
    val link = await(authPlus.createLink(CreateLinkMessage(Some(UserTagKey(user, "defaultTag", ByteString.EMPTY, "Ed25519"))))
      .runWith(Sink.head)).getWhoTagKey
    await(bridge.createUserBasic(CreateUserBasicMessage(sess(), user, None, link.publicKey, link.keyType, 3,
      "AuthPlusAccountSigner", "ManualSignerInteractionType")))
    val s = await(loginAnswers(user, "AuthPlusAccountSigner").pull()).get.getSessId
    assertTrue(await(bridge.countMessages(SessId(s))).either.isValue)
  }

  @Test
  def logoutEndsTheSession(): Unit = {
    val (_, s) = newUser("lo")
    assertTrue(await(bridge.countMessages(SessId(s))).either.isValue)
    assertTrue(await(bridge.logout(SessId(s))).getValue)
    // The same session id that worked before logout now gives the NoSession problem code.
    assertEquals("NoSession", await(bridge.countMessages(SessId(s))).getProblem.code)
  }

  @Test
  def countAndPageIdentities(): Unit = {
    val prefix = newName("page")
    val names = Seq("a", "b", "c").map(prefix + _)
    names.foreach(createWebAuthnUser(_, ecKeys()))
    // The prefix comes from newName, so no other test creates identities under it and the count is
    // exactly 3.
    assertEquals(3L, await(bridge.countIdentities(FilterMessage(Some(prefix)))).getValue)
    def page(start: Long) = await(bridge.fetchIdentities(PageParam(Some(prefix), start, 2))).getValue.values
    // Two pages of size 2, starting at 0 and at 2, must join into the three names in creation
    // order. This checks ordering as well as paging.
    assertEquals(names, page(0) ++ page(2))
  }

  @Test
  def emptyUserNameIsAProblem(): Unit = {
    assertEquals("User cannot be empty", await(bridge.createUser(CreateUserMessage(sess(), "", password, password))).getProblem.msg)
  }

  @Test
  def wrongPasswordGivesNoSession(): Unit = {
    val (user, _) = newUser("wp")
    // With a wrong password, the first answer of the login stream is a problem and not a session.
    assertTrue(await(loginAnswers(user, "EncryptedKeyFileAccountSigner", Some("Wr0ngPass!x")).pull()).get.either.isProblem)
  }
}
