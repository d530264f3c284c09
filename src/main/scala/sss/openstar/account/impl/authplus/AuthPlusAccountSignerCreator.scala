/*
 * Decides which signer descriptors belong to the remote AuthPlus signer and builds that signer. A
 * descriptor matches only when its signer type and interaction type equal the constants below, its
 * requested security level is at or below SecurityLevel3, and the signing library supports its key
 * type.
 */
package sss.openstar.account.impl.authplus

import iog.psg.messagesigning.keys.KeyUtilFactory
import sss.openstar.account.NodeIdentityManager.{Credentials, SignerDetails}
import sss.openstar.account.NodeSigner.{InteractionType, SecurityLevel, SignerType}
import sss.openstar.account.SignerFactory.SignerDescriptor
import sss.openstar.account._

import scala.concurrent.duration.{Duration, _}
import scala.concurrent.{ExecutionContext, Future}

object AuthPlusAccountSignerCreator {
  val SignerType: SignerType = "AuthPlusAccountSigner"
  val SecurityLevel: SecurityLevel = SignerSecurityLevels.SecurityLevel3
  val InteractionType: InteractionType = SignerInteractionTypes.ManualSignerInteractionType
  val MaxExpectedSignatureWaitDuration: Duration = 1.minute

  /**
   * Passes key type names through unchanged.
   */
  def mapKeyType(osKeyType: String): String = osKeyType
}

class AuthPlusAccountSignerCreator(keyFactory: KeyFactory, remoteKeyApi: RemoteKeyApi)(implicit ec: ExecutionContext) extends CreatesSigner {
  override def signerMatcher: PartialFunction[SignerDescriptor, CreatesSigner] = {
    // A descriptor that fails any of these checks leaves the partial function undefined, so
    // another creator must handle it.
    case SignerFactory.SignerDescriptor(
      keyType,
      secLevel,
      AuthPlusAccountSignerCreator.SignerType,
      AuthPlusAccountSignerCreator.InteractionType) if AuthPlusAccountSignerCreator.SecurityLevel >= secLevel &&
      KeyUtilFactory.supportsKeyType(AuthPlusAccountSignerCreator.mapKeyType(keyType)) => this
  }

  override def createSigner(signerDetails: SignerDetails, seqCreds: Seq[Credentials]): Future[NodeVerifierSigner] =
    // The signer is constructed inside the Future on ec, so the key type check in
    // AuthPlusAccountSigner surfaces as a failed Future rather than a thrown exception.
    Future(new AuthPlusAccountSigner(signerDetails, keyFactory, remoteKeyApi))

}
