package sss.openstar.account

import sss.openstar.account.SignerFactory.SignerDescriptor

import scala.concurrent.duration.Duration
import scala.concurrent.{ExecutionContext, Future}

/** Checks signatures against one public key. */
trait Verifier {
  // Inherited aliases: they shadow the scorex tagged types imported by the implementations.
  type Message = Array[Byte]
  type Signature = Array[Byte]

  def typedPublicKey: TypedPublicKey

  def verify(message: Array[Byte], signature: Array[Byte]): Boolean
}

/** The public side of one key of an identity. */
trait NodeVerifier {
  def nodeIdTag: NodeIdTag

  def verifier: Verifier

  def signerDescriptor: SignerDescriptor
}

/** A NodeVerifier with its signer, when the signer is available (e.g. unlocked). */
trait NodeVerifierSigner extends NodeVerifier {
  def signerOpt: Option[NodeSigner]

  def signer: NodeSigner = signerOpt.getOrElse(throw new IllegalStateException(s"No signer available for $nodeIdTag"))
}

/** Signs and creates shared secrets with one private key, which may be remote or need a human. */
trait NodeSigner {
  type PublicKey = Array[Byte]
  type Signature = Array[Byte]
  type SharedSecret = Array[Byte]

  def maxExpectedSignatureWaitDuration: Duration

  def verifier: NodeVerifierSigner

  def sign(msg: Array[Byte], timeoutAfter: Duration): Future[Array[Byte]]

  def createSharedSecret(publicKey: Array[Byte], timeoutAfter: Duration): Future[Array[Byte]]

  def sign(msg: Array[Byte])(implicit ec: ExecutionContext): Future[scorex.crypto.signatures.Signature] =
    sign(msg, maxExpectedSignatureWaitDuration).map(scorex.crypto.signatures.Signature(_))

  def createSharedSecret(other: TypedPublicKey): Future[Array[Byte]] = {
    val ourKeyType = verifier.verifier.typedPublicKey.keyType
    if (other.keyType != ourKeyType)
      Future.failed(new IllegalArgumentException(s"Cannot create a shared secret between $ourKeyType and ${other.keyType}"))
    else createSharedSecret(other.publicKey, maxExpectedSignatureWaitDuration)
  }
}

object NodeSigner {
  type KeyType = String
  type SecurityLevel = Int
  type SignerType = String
  type InteractionType = String
}

/** Higher is more secure. */
object SignerSecurityLevels {
  val SecurityLevel1: NodeSigner.SecurityLevel = 1
  val SecurityLevel3: NodeSigner.SecurityLevel = 3
}

object SignerInteractionTypes {
  val AutomaticSignerInteractionType: NodeSigner.InteractionType = "AutomaticSignerInteractionType"
  val ManualSignerInteractionType: NodeSigner.InteractionType = "ManualSignerInteractionType"
}
