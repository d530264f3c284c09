/*
 * Provides AuthPlus signers for the descriptors that the given creator's signerMatcher recognises,
 * and passes along any credentials merged into the factory. lookupMatcher forwards matching signer
 * details to the matched creator entry, which builds the signer from those details and the held
 * credentials. Two descriptors are advertised, Curve25519 and Ed25519, with the same security
 * level, signer type and manual interaction.
 */
package sss.openstar.account.impl.authplus

import sss.ancillary.Logging
import sss.openstar.account.NodeIdentityManager.Credentials
import sss.openstar.account.NodeIdentityManager.SignerDetails
import sss.openstar.account.NodeVerifierSigner
import sss.openstar.account.SignerFactory
import sss.openstar.account.SignerFactory.SignerDescriptor
import sss.openstar.account.SignerInteractionTypes
import sss.openstar.crypto.keypairs.Curve25519AccountKeys
import sss.openstar.crypto.keypairs.Ed25519AccountKeys

import scala.concurrent.Future

case class AuthPlusSignerFactory(authPlusAccountSignerCreator: AuthPlusAccountSignerCreator,
                                 seqCredentials: Seq[Credentials] = Seq()
                                ) extends SignerFactory with Logging {

  override def lookupMatcher: PartialFunction[SignerDetails, Future[NodeVerifierSigner]] = {
    // The isDefinedAt guard leaves this partial function undefined for unhandled descriptors, so
    // it never throws a MatchError on them.
    case signerDetails if authPlusAccountSignerCreator.signerMatcher.isDefinedAt(signerDetails.signerDescriptor) =>
        authPlusAccountSignerCreator.signerMatcher(signerDetails.signerDescriptor)
          .createSigner(signerDetails, seqCredentials)
  }

  /**
   * Replaces the credential list in a new copy and leaves this instance unchanged.
   */
  override protected def withMergedCredentials(seqMergedCredentials: Seq[Credentials]): SignerFactory = copy(seqCredentials = seqMergedCredentials)

  override def signerDescriptors: Seq[SignerDescriptor] = Seq(
    SignerDescriptor(
      Curve25519AccountKeys.keysType,
      AuthPlusAccountSignerCreator.SecurityLevel,
      AuthPlusAccountSignerCreator.SignerType,
      SignerInteractionTypes.ManualSignerInteractionType
    ),
    SignerDescriptor(
      Ed25519AccountKeys.keysType,
      AuthPlusAccountSignerCreator.SecurityLevel,
      AuthPlusAccountSignerCreator.SignerType,
      SignerInteractionTypes.ManualSignerInteractionType
    )
  )
}
