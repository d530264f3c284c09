package sss.openstar.tools

import scorex.crypto.signatures.PublicKey
import sss.ancillary.ByteArrayEncodedStrOps._
import sss.openstar.UniqueNodeIdentifier
import sss.openstar.account.SignerFactory.SignerDescriptor
import sss.openstar.account.impl.EncryptedKeyFileAccountSignerCreator
import sss.openstar.account.{AccountKeysFactory, KeyPersister, NodeIdTag, NodeIdentity, NodeIdentityManager, TypedPublicKey}
import sss.openstar.chains.TxWriterActor.{InternalCommit, InternalNack}
import sss.openstar.controller.Utils
import sss.openstar.identityledger.{Claim0, SignerVerifierDetails}
import sss.openstar.tools.SendTxSupport.SendTx
import us.monoid.web.Resty

import java.io.IOException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets.UTF_8
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Try}

/** Registers new identities on the identity ledger. A refused claim fails with an IllegalArgumentException. */
object ClaimIdentity {

  /**
   * Asks the node at claimUrl to claim the identity (its console claim command: 1=claim, 2=identity,
   * 3=public key, 4=key type, 5=tag, 6=signer type, 7=interaction type, 8=security level, 9=key id),
   * retrying up to `attempts` times when the node can't be reached.
   */
  def claimRemote(attempts: Int, claimUrl: String, details: SignerVerifierDetails): Try[String] = {
    import details._
    val params = Seq("claim", nodeIdTag.nodeId, publicKey.publicKey.toBase64Str, publicKey.keyType, nodeIdTag.tag,
      signerType, interactionType, securityLevel.toString) ++ publicKeyId.map(_.toBase64Str)
    val query = params.zipWithIndex.map { case (p, i) => s"${i + 1}=${URLEncoder.encode(p, UTF_8)}" }.mkString("&")
    Try(new Resty().text(s"${claimUrl}console/command?$query").toString) map { reply =>
      if (reply.startsWith("ok")) reply else throw new IllegalArgumentException(reply.trim)
    } match {
      case Failure(_: IOException) if attempts > 1 => claimRemote(attempts - 1, claimUrl, details)
      case result => result
    }
  }

  /**
   * Claims as the identity ledger owner when this node has it, else through claimUrl, then opens the
   * claimed identity with the signer its details describe.
   */
  def claim(claimUrl: String,
            details: SignerVerifierDetails,
            toIdentityLedgerOwner: NodeIdentity => Option[NodeIdentity],
            hostingNode: NodeIdentity)
           (implicit nodeIdentityManager: NodeIdentityManager, sendTx: SendTx, ec: ExecutionContext): Future[NodeIdentity] =
    claimed(claimUrl, details, toIdentityLedgerOwner(hostingNode)) flatMap { _ =>
      opened(details.nodeIdTag, 10)
    }

  /** Creates the user's password-protected key file, claims its key and opens it. */
  def claimAndSetupUsingLocalKeyFile(user: String,
                                     password: String,
                                     candidates: Set[UniqueNodeIdentifier],
                                     toIdentityLedgerOwner: NodeIdentity => Option[NodeIdentity],
                                     hostingNode: NodeIdentity,
                                     keyPersister: KeyPersister,
                                     keysFactory: AccountKeysFactory,
                                     claimUrl: String)
                                    (implicit nodeIdentityManager: NodeIdentityManager,
                                     sendTx: SendTx,
                                     ec: ExecutionContext): Future[NodeIdentity] = Future {
    require(!candidates.contains(user), s"$user is the name of a quorum node")
    val nodeIdTag = NodeIdTag(user)
    val keys = keyPersister.findOrCreate(nodeIdTag, password, keysFactory).get
    val descriptor = EncryptedKeyFileAccountSignerCreator.descriptor(keysFactory.keysType)
    SignerVerifierDetails(nodeIdTag, None, TypedPublicKey(PublicKey(keys.publicKey), keysFactory.keysType),
      descriptor.securityLevel, descriptor.signerType, descriptor.interactionType)
  } flatMap { details =>
    claimed(claimUrl, details, toIdentityLedgerOwner(hostingNode))
  } flatMap { _ =>
    nodeIdentityManager(user, NodeIdTag.defaultTag, password)
  }

  private def claimed(claimUrl: String, details: SignerVerifierDetails, ownerOpt: Option[NodeIdentity])
                     (implicit sendTx: SendTx, ec: ExecutionContext): Future[Unit] = ownerOpt match {
    case None => Future.fromTry(claimRemote(1, claimUrl, details)).map(_ => ())
    case Some(owner) =>
      import details._
      val tx = Claim0(owner.id, nodeIdTag.nodeId, publicKey.publicKey,
        SignerDescriptor(publicKey.keyType, securityLevel, signerType, interactionType), nodeIdTag.tag, publicKeyId)
      Utils.simplySignedIdentityLedgerItem(owner, tx)
        .flatMap(sendTx(_).whenAvailableLocally)
        .map(_.commitTxResult.internalCommit match {
          case _: InternalCommit => ()
          case nack: InternalNack => throw new IllegalArgumentException(nack.txMsg.msg)
          case other => throw new IllegalStateException(s"Claim of ${nodeIdTag.nodeId} not committed: $other")
        })
  }

  /** A remote claim reaches this node's identity ledger a little later. */
  private def opened(nodeIdTag: NodeIdTag, tries: Int)
                    (implicit nodeIdentityManager: NodeIdentityManager, ec: ExecutionContext): Future[NodeIdentity] =
    nodeIdentityManager(nodeIdTag.nodeId, nodeIdTag.tag, Seq.empty) recoverWith {
      case _ if tries > 1 => Future(Thread.sleep(1000)).flatMap(_ => opened(nodeIdTag, tries - 1))
    }
}
