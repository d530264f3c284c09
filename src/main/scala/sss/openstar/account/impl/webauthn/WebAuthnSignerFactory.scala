/*
 * Builds WebAuthn signers for node identities by handing each request to the creator's matcher,
 * along with the credentials this factory holds. Only signer details whose descriptor that matcher
 * covers are accepted. Merged credentials produce a new factory copy instead of changing this one.
 */
package sss.openstar.account.impl.webauthn

import scala.concurrent.Future
import sss.ancillary.Logging
import sss.openstar.account.NodeIdentityManager.{Credentials, SignerDetails}
import sss.openstar.account.{NodeVerifierSigner, SignerFactory, SignerInteractionTypes}
import sss.openstar.account.SignerFactory.SignerDescriptor
import sss.openstar.crypto.keypairs.ECDSA256AccountKeys

case class WebAuthnSignerFactory(webAuthnAccountSignerCreator: WebAuthnAccountSignerCreator,
                                 seqCredentials: Seq[Credentials] = Seq.empty) extends SignerFactory with Logging {

  override def lookupMatcher: PartialFunction[SignerDetails, Future[NodeVerifierSigner]] = {
    // The isDefinedAt guard keeps this partial function undefined for other descriptors, so the
    // call below cannot fail to match.
    case signerDetails if webAuthnAccountSignerCreator.signerMatcher.isDefinedAt(signerDetails.signerDescriptor) =>
      webAuthnAccountSignerCreator.signerMatcher(signerDetails.signerDescriptor)
        .createSigner(signerDetails, seqCredentials)
  }

  override protected def withMergedCredentials(seqMergedCredentials: Seq[Credentials]): SignerFactory =
    // The creator stays the same, and the credential list is replaced as a whole.
    copy(seqCredentials = seqMergedCredentials)

  /**
   * Advertises a single descriptor, which uses ECDSA-256 keys and needs manual signer interaction.
   */
  override def signerDescriptors: Seq[SignerDescriptor] =
    Seq(SignerDescriptor(
      ECDSA256AccountKeys.keysType,
      WebAuthnAccountSignerCreator.SecurityLevel,
      WebAuthnAccountSignerCreator.SignerType,
      SignerInteractionTypes.ManualSignerInteractionType
    ))
}
