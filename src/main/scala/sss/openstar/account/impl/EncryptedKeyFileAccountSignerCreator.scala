/*
 * Builds signers whose private keys live in password-encrypted key files read through
 * KeyPersister. EncryptedKeyFileSignerFactory accepts signer details whose descriptor the creator
 * matches, then passes its accumulated credentials to createSigner. createSigner opens the key
 * file only when a PasswordCredentials names the same NodeIdTag, and the file's key type and
 * public key must agree with the registered details. KeyFileAccountSigner then verifies with the
 * public key. When the private key was recovered, it also signs and derives shared secrets through
 * the AccountKeysFactory.
 */
package sss.openstar.account.impl

import scorex.crypto.signatures.PublicKey
import sss.openstar.account.NodeIdentityManager.{Credentials, PasswordCredentials, SignerDetails}
import sss.openstar.account.NodeSigner.{InteractionType, KeyType, SecurityLevel, SignerType}
import sss.openstar.account.SignerFactory.SignerDescriptor
import sss.openstar.account._

import java.util.Arrays
import scala.concurrent.duration.{Duration, DurationInt}
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

object EncryptedKeyFileAccountSignerCreator {
  val SignerType: SignerType = "EncryptedKeyFileAccountSigner"
  val SecurityLevel: SecurityLevel = SignerSecurityLevels.SecurityLevel1
  val InteractionType: InteractionType = SignerInteractionTypes.AutomaticSignerInteractionType
  val MaxExpectedSignatureWaitDuration: Duration = 1.second

  def descriptor(keyType: KeyType): SignerDescriptor = SignerDescriptor(keyType, SecurityLevel, SignerType, InteractionType)

  /** The signer of an opened key file. */
  def signer(nodeIdTag: NodeIdTag, keys: AccountKeys): NodeVerifierSigner =
    // Used for a key file opened directly, so the private key is present and signerOpt is Some.
    new KeyFileAccountSigner(nodeIdTag, keys.keysFactory, PublicKey(keys.publicKey), Some(keys.privateKey))
}

/** Signers over key files: a signer opens only with the PasswordCredentials of its key file. */
class EncryptedKeyFileAccountSignerCreator(keyPersister: KeyPersister, keyFactory: KeyFactory)
                                          (implicit ec: ExecutionContext) extends CreatesSigner {

  import EncryptedKeyFileAccountSignerCreator._

  /**
   * One descriptor per supported key type, all at security level 1 with automatic interaction.
   */
  val signerDescriptors: Seq[SignerDescriptor] = keyFactory.supportedKeyTypes.map(descriptor)

  override def signerMatcher: PartialFunction[SignerDescriptor, CreatesSigner] = {
    case SignerDescriptor(keyType, secLevel, `SignerType`, `InteractionType`)
      // Only requests for security level 1 or lower match: a descriptor at SecurityLevel3 is
      // refused because 1 >= 3 is false. Signer and interaction types must equal this creator's
      // exactly.
      if SecurityLevel >= secLevel && keyFactory.supportedKeyTypes.contains(keyType) => this
  }

  /** Without the right password the result is a verifier only: signerOpt is None. */
  override def createSigner(signerDetails: SignerDetails, seqCreds: Seq[Credentials]): Future[NodeVerifierSigner] = Future {
    // Throws for an unsupported key type, which fails the returned future.
    val keysFactory = keyFactory(signerDetails.signerDescriptor.keyType)
    // A missing password, missing file, wrong password, other key type or different public key all
    // yield None rather than a failed future, so the caller still gets a working verifier.
    val privateKeyOpt = seqCreds
      .collectFirst { case PasswordCredentials(signerDetails.nodeIdTag, password) => password }
      .flatMap(keyPersister.read(signerDetails.nodeIdTag, _).toOption.flatten)
      .filter(keys => keys.keysFactory == keysFactory && Arrays.equals(keys.publicKey, signerDetails.publicKey))
      .map(_.privateKey)
    // Verification uses the registered public key from the details, not the key file's.
    new KeyFileAccountSigner(signerDetails.nodeIdTag, keysFactory, signerDetails.publicKey, privateKeyOpt)
  }
}

case class EncryptedKeyFileSignerFactory(creator: EncryptedKeyFileAccountSignerCreator,
                                         seqCredentials: Seq[Credentials] = Seq.empty) extends SignerFactory {

  override def lookupMatcher: PartialFunction[SignerDetails, Future[NodeVerifierSigner]] = {
    case signerDetails if creator.signerMatcher.isDefinedAt(signerDetails.signerDescriptor) =>
      creator.createSigner(signerDetails, seqCredentials)
  }

  override protected def withMergedCredentials(seqMergedCredentials: Seq[Credentials]): SignerFactory =
    copy(seqCredentials = seqMergedCredentials)

  override def signerDescriptors: Seq[SignerDescriptor] = creator.signerDescriptors
}

private class KeyFileAccountSigner(val nodeIdTag: NodeIdTag,
                                   keysFactory: AccountKeysFactory,
                                   publicKey: PublicKey,
                                   privateKeyOpt: Option[Array[Byte]]) extends NodeVerifierSigner { outer =>

  override val signerDescriptor: SignerDescriptor = EncryptedKeyFileAccountSignerCreator.descriptor(keysFactory.keysType)

  override val verifier: Verifier = new Verifier {
    override val typedPublicKey: TypedPublicKey = TypedPublicKey(publicKey, keysFactory.keysType)

    override def verify(message: Array[Byte], signature: Array[Byte]): Boolean =
      keysFactory.verify(publicKey)(message, signature)
  }

  override val signerOpt: Option[NodeSigner] = privateKeyOpt map { privateKey =>
    new NodeSigner {
      override def maxExpectedSignatureWaitDuration: Duration = EncryptedKeyFileAccountSignerCreator.MaxExpectedSignatureWaitDuration

      override def verifier: NodeVerifierSigner = outer

      override def sign(msg: Array[Byte], timeoutAfter: Duration): Future[Array[Byte]] =
        // Exceptions from the algorithm, such as createSharedSecret on a type without ECDH, become
        // failed futures. timeoutAfter is not used here.
        Future.fromTry(Try(keysFactory.sign(privateKey, msg)))

      override def createSharedSecret(publicKey: Array[Byte], timeoutAfter: Duration): Future[Array[Byte]] =
        Future.fromTry(Try(keysFactory.createSharedSecret(privateKey, publicKey)))
    }
  }
}
