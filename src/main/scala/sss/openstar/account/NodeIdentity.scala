package sss.openstar.account

import scorex.crypto.signatures.PublicKey
import sss.openstar.UniqueNodeIdentifier
import sss.openstar.account.NodeIdentityManager.{Credentials, SignerDetails}
import sss.openstar.account.NodeSigner.{KeyType, SecurityLevel}
import sss.openstar.account.SignerFactory.SignerDescriptor
import sss.openstar.account.impl.EncryptedKeyFileAccountSignerCreator

import scala.concurrent.{ExecutionContext, Future}

/** A loaded identity: one key (nodeId and tag) and its signer, if unlocked. */
class NodeIdentity(val defaultNodeVerifier: NodeVerifierSigner) {

  val id: UniqueNodeIdentifier = defaultNodeVerifier.nodeIdTag.nodeId
  val tag: String = defaultNodeVerifier.nodeIdTag.tag

  def publicKey: PublicKey = defaultNodeVerifier.verifier.typedPublicKey.publicKey

  def defaultKeyType: KeyType = defaultNodeVerifier.verifier.typedPublicKey.keyType

  /** ECDH with this identity's signer, provided its security level is at least `level`. */
  def sharedSecretCreator(level: SecurityLevel): TypedPublicKey => Future[Array[Byte]] = other =>
    defaultNodeVerifier.signerOpt match {
      case Some(signer) if defaultNodeVerifier.signerDescriptor.securityLevel >= level => signer.createSharedSecret(other)
      case _ => Future.failed(new IllegalStateException(s"$id has no unlocked signer at security level $level"))
    }
}

/**
 * Opens identities: from the signer details registered for them (with credentials to unlock the
 * signers), or from their local key file with its password.
 * findSignerDetails is the identity ledger's list of a user's signer details.
 */
class NodeIdentityManager(keyPersister: KeyPersister,
                          defaultKeysFactory: AccountKeysFactory,
                          signerFactory: SignerFactory,
                          findSignerDetails: UniqueNodeIdentifier => Future[Seq[SignerDetails]])
                         (implicit ec: ExecutionContext) {

  def signerDetails(nodeId: String): Future[Seq[SignerDetails]] = findSignerDetails(nodeId)

  def apply(nodeId: String, tag: String, credentials: Seq[Credentials]): Future[NodeIdentity] =
    nodeVerifierSigner(NodeIdTag(nodeId, tag), signerFactory.withCredentials(credentials)).map(new NodeIdentity(_))

  /** Opens the local key file of nodeId and tag, creating it with a new key pair if there is none. */
  def apply(nodeId: String, tag: String, password: String): Future[NodeIdentity] = Future {
    val nodeIdTag = NodeIdTag(nodeId, tag)
    val keys = keyPersister.findOrCreate(nodeIdTag, password, defaultKeysFactory).get
    new NodeIdentity(EncryptedKeyFileAccountSignerCreator.signer(nodeIdTag, keys))
  }

  private[account] def nodeVerifierSigner(nodeIdTag: NodeIdTag,
                                          factory: SignerFactory = signerFactory): Future[NodeVerifierSigner] =
    signerDetails(nodeIdTag.nodeId) flatMap { details =>
      details.find(d => d.nodeIdTag == nodeIdTag && factory.lookupMatcher.isDefinedAt(d)) match {
        case Some(d) => factory.lookupMatcher(d)
        case None => Future.failed(new IllegalArgumentException(s"No signer found for $nodeIdTag"))
      }
    }
}

object NodeIdentityManager {

  trait Credentials

  case class PasswordCredentials(nodeIdTag: NodeIdTag, password: String) extends Credentials

  /** One signer registered for one identity tag. */
  case class SignerDetails(nodeIdTag: NodeIdTag,
                           externalKeyId: Option[Array[Byte]],
                           publicKey: PublicKey,
                           signerDescriptor: SignerDescriptor)
}

object NodeIdentityOps {

  implicit class Finder(val nodeIdentityManager: NodeIdentityManager) extends AnyVal {
    /** The registered verifier of nodeIdTag; no credentials needed. */
    def nodeVerifier(nodeIdTag: NodeIdTag): Future[NodeVerifier] = nodeIdentityManager.nodeVerifierSigner(nodeIdTag)
  }
}
