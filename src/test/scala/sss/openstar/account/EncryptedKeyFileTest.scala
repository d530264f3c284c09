/*
 * Tests that NodeIdentityManager keeps a key encrypted under a password in a temporary folder and
 * opens it again only with that password. The lookup passed as the last constructor argument
 * returns entries from the registered field. The login test sets that field after creating the
 * key.
 */
package sss.openstar.account

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import sss.openstar.account.NodeIdentityManager.{PasswordCredentials, SignerDetails}
import sss.openstar.account.impl.{EncryptedKeyFileAccountSignerCreator, EncryptedKeyFileSignerFactory}
import sss.openstar.crypto.keypairs.Ed25519AccountKeys

import java.nio.file.Files
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration.DurationInt
import scala.concurrent.{Await, Future}
import scala.util.Try

class EncryptedKeyFileTest {

  private val keyFactory = new KeyFactory(Seq(Ed25519AccountKeys))
  private val keyPersister = new KeyPersister(Files.createTempDirectory("keys").toFile, keyFactory)
  private val alice = NodeIdTag("alice")
  private val password = "Password10!"
  @volatile private var registered = Seq.empty[SignerDetails]
  private val manager = new NodeIdentityManager(
    keyPersister,
    Ed25519AccountKeys,
    EncryptedKeyFileSignerFactory(new EncryptedKeyFileAccountSignerCreator(keyPersister, keyFactory)),
    nodeId => Future.successful(registered.filter(_.nodeIdTag.nodeId == nodeId)))

  private def await[T](f: Future[T]): T = Await.result(f, 10.seconds)

  @Test
  def keyFileOpensOnlyWithItsPassword(): Unit = {
    // Called twice with the same tag and password. The asserts need both calls to give the same
    // public key, and a signature from the second to verify under the first.
    val created = await(manager(alice.nodeId, alice.tag, password))
    val reopened = await(manager(alice.nodeId, alice.tag, password))
    assertArrayEquals(created.publicKey, reopened.publicKey)
    val msg = "msg".getBytes
    assertTrue(created.defaultNodeVerifier.verifier.verify(msg, await(reopened.defaultNodeVerifier.signer.sign(msg))))
    // A password that differs by one character must make the call fail.
    assertTrue(Try(await(manager(alice.nodeId, alice.tag, "Password11!"))).isFailure)
  }

  @Test
  def loginUnlocksTheSignerOnlyWithThePassword(): Unit = {
    val created = await(manager(alice.nodeId, alice.tag, password))
    // Registers alice's signer details so the lookup given to the manager finds them during login.
    registered = Seq(SignerDetails(alice, None, created.publicKey, EncryptedKeyFileAccountSignerCreator.descriptor(Ed25519AccountKeys.keysType)))
    def login(pw: String) = await(manager(alice.nodeId, alice.tag, Seq(PasswordCredentials(alice, pw))))
    assertTrue(login(password).defaultNodeVerifier.signerOpt.isDefined)
    // A wrong password still returns an identity, but one without a signer.
    assertTrue(login("Password11!").defaultNodeVerifier.signerOpt.isEmpty)
  }
}
