/*
 * Turns signer details into signers. A CreatesSigner recognizes SignerDescriptors. A SignerFactory
 * carries credentials and maps matching SignerDetails to a future signer. SignerFactory.apply
 * chains several factories, so the first whose lookupMatcher is defined wins. Credentials only
 * accumulate: withCredentials appends to the held ones and hands the whole list to the
 * implementation.
 */
package sss.openstar.account

import sss.openstar.account.NodeIdentityManager.{Credentials, SignerDetails}
import sss.openstar.account.NodeSigner.{InteractionType, KeyType, SecurityLevel, SignerType}
import sss.openstar.account.SignerFactory.SignerDescriptor

import scala.concurrent.Future

/** Creates the signer of the signer details it matches. */
trait CreatesSigner {
  def signerMatcher: PartialFunction[SignerDescriptor, CreatesSigner]

  def createSigner(signerDetails: SignerDetails, seqCreds: Seq[Credentials]): Future[NodeVerifierSigner]
}

/** Turns signer details into signers, using the credentials it holds. */
trait SignerFactory {
  def seqCredentials: Seq[Credentials]

  def lookupMatcher: PartialFunction[SignerDetails, Future[NodeVerifierSigner]]

  def signerDescriptors: Seq[SignerDescriptor]

  protected def withMergedCredentials(seqMergedCredentials: Seq[Credentials]): SignerFactory

  /**
   * Appending keeps earlier credentials, so repeated calls grow the list rather than replace it.
   */
  def withCredentials(creds: Seq[Credentials]): SignerFactory = withMergedCredentials(seqCredentials ++ creds)
}

object SignerFactory {

  case class SignerDescriptor(keyType: KeyType,
                              securityLevel: SecurityLevel,
                              signerType: SignerType,
                              interactionType: InteractionType)

  /** One factory over several: the first that matches some signer details creates its signer. */
  def apply(factories: SignerFactory*): SignerFactory = Combined(factories)

  private case class Combined(factories: Seq[SignerFactory]) extends SignerFactory {
    override def seqCredentials: Seq[Credentials] = Seq.empty

    override def lookupMatcher: PartialFunction[SignerDetails, Future[NodeVerifierSigner]] =
      // Folding with orElse keeps the factories' order: when two factories match the same details,
      // the earlier one creates the signer, and with no factories the matcher is defined nowhere.
      factories.map(_.lookupMatcher).foldLeft(PartialFunction.empty[SignerDetails, Future[NodeVerifierSigner]])(_ orElse _)

    override def signerDescriptors: Seq[SignerDescriptor] = factories.flatMap(_.signerDescriptors)

    override protected def withMergedCredentials(seqMergedCredentials: Seq[Credentials]): SignerFactory =
      // Combined holds no credentials itself, so each inner factory gets just the new ones and
      // appends them to its own.
      Combined(factories.map(_.withCredentials(seqMergedCredentials)))
  }
}
