/*
 * Presents a node identity whose ECDSA256 private key is held by a WebAuthn authenticator outside
 * this process. Signing hands the message to WebAuthnSignatures, which publishes it and returns a
 * future that completes when the signature comes back. Verification runs locally against the
 * stored public key. Shared secrets are refused with a failed future, and construction rejects any
 * other key type.
 */
package sss.openstar.account.impl.webauthn

import sss.openstar.account._
import sss.openstar.account.impl.webauthn.WebAuthnAccountSignerCreator.MaxExpectedSignatureWaitDuration
import sss.openstar.crypto.keypairs.ECDSA256AccountKeys

import scala.concurrent.duration.Duration
import scala.concurrent.{ExecutionContext, Future}

class WebAuthnAccountSigner(signerDetails: NodeIdentityManager.SignerDetails,
                            webAuthnSigs: WebAuthnSignatures
                           )
                           (implicit ec: ExecutionContext) extends NodeVerifierSigner {

  // Throws IllegalArgumentException at construction, so a mismatched descriptor never yields a
  // signer.
  require(signerDetails.signerDescriptor.keyType == ECDSA256AccountKeys.keysType,
    s"Only ${ECDSA256AccountKeys.keysType} supported not ${signerDetails.signerDescriptor.keyType}")

  override def nodeIdTag: NodeIdTag = signerDetails.nodeIdTag

  override def signerOpt: Option[NodeSigner] = Some(new NodeSigner {

    def maxExpectedSignatureWaitDuration: Duration = MaxExpectedSignatureWaitDuration

    override def verifier: NodeVerifierSigner = WebAuthnAccountSigner.this

    // The signature is produced elsewhere; wait for it to be handed back to webAuthnSigs
    override def sign(msg: Array[Byte], timeoutAfter: Duration): Future[Array[Byte]] = {
      // Pending requests are keyed by node id. timeoutAfter is not used here; the deadline comes
      // from the tolerance inside WebAuthnSignatures.
      webAuthnSigs.requestSignature(signerDetails.nodeIdTag.nodeId, msg)
    }

    override def createSharedSecret(publicKey: Array[Byte], timeoutAfter: Duration): Future[Array[Byte]] = {
      Future.failed(new IllegalArgumentException(s"${getClass.getName} doesn't support creating shared secrets"))
    }
  })

  override def verifier: Verifier = new Verifier {

    override def typedPublicKey: TypedPublicKey = {
      TypedPublicKey(signerDetails.publicKey, signerDetails.signerDescriptor.keyType)
    }

    override def verify(message: Message, signature: Array[Byte]): Boolean = {
      ECDSA256AccountKeys.verify(signerDetails.publicKey, message, signature)
    }
  }

  override def signerDescriptor: SignerFactory.SignerDescriptor = signerDetails.signerDescriptor

}
