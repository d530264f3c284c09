/*
 * Registers the WebAuthn signer with the signer factory. The companion fixes the signer type,
 * security level, manual interaction and a one-minute expected wait, and the creator claims only
 * descriptors that match them. Signers built by one creator share its single WebAuthnSignatures
 * request cache.
 */
package sss.openstar.account.impl.webauthn

import sss.openstar.account.NodeIdentityManager.{Credentials, SignerDetails}
import sss.openstar.account.NodeSigner.{InteractionType, SecurityLevel, SignerType}
import sss.openstar.account.SignerFactory.SignerDescriptor
import sss.openstar.account._
import sss.openstar.crypto.keypairs.ECDSA256AccountKeys

import scala.concurrent.duration.{Duration, DurationInt}
import scala.concurrent.{ExecutionContext, Future}

object WebAuthnAccountSignerCreator {
  val SignerType: SignerType = "WebAuthnAccountSigner"
  val SecurityLevel: SecurityLevel = SignerSecurityLevels.SecurityLevel3
  val InteractionType: InteractionType = SignerInteractionTypes.ManualSignerInteractionType
  val MaxExpectedSignatureWaitDuration: Duration = 1.minute

  def mapKeyType(osKeyType: String): String = osKeyType
}

class WebAuthnAccountSignerCreator(webAuthnSigs: WebAuthnSignatures)
                                  (implicit ec: ExecutionContext) extends CreatesSigner {

  import WebAuthnAccountSignerCreator._

  override def signerMatcher: PartialFunction[SignerDescriptor, CreatesSigner] = {
    // Backticks compare against the existing constants instead of binding new names, and the guard
    // passes only when SecurityLevel >= the requested level.
    case SignerDescriptor(ECDSA256AccountKeys.`keysType`, secLevel, `SignerType`, `InteractionType`)
      if SecurityLevel >= secLevel => this
  }

  override def createSigner(signerDetails: SignerDetails, seqCreds: Seq[Credentials]): Future[NodeVerifierSigner] = {
    // Because the signer is built inside Future, a failing key-type require surfaces as a failed
    // future rather than a throw; seqCreds is not used.
    Future(new WebAuthnAccountSigner(signerDetails, webAuthnSigs))
  }
}
