/*
 * Encrypts a message body once under CBC with a fresh AES session key, then, for each receiver,
 * encrypts that session key under an AES key derived from the shared secret between the sender and
 * that receiver, each with its own IV. EncryptedMessage carries these per-receiver keys and the
 * body IV, and decrypt reverses the steps for one reader. An optional embedded bounty makes the
 * message watch one transaction output per receiver. createLookupId builds the identity lookup
 * that decrypt needs to find the other party's public key.
 */
package sss.openstar.message.payloads

import akka.util.ByteString
import sss.ancillary.{FailWithException, Guid, Logging}
import sss.openstar.account.{NodeIdTag, NodeIdentity, NodeVerifier}
import sss.openstar.balanceledger.TxIndex
import sss.openstar.crypto.AESDetails.{AESEncodedKey, aesKeyFromByteArray, generateAESKey}
import sss.openstar.crypto.CBCEncryption.InitVector
import sss.openstar.crypto.{CBCEncryption, SeedBytes}
import sss.openstar.identityledger.IdentityServiceQuery
import sss.openstar.message.payloads.ThreadedMessage.{Threadable, Threaded}
import sss.openstar.message.{BodyToBeEncryptedFromBytes, BodyToBeEncryptedToBytes, MessageComposite, MessageUpdater}

import scala.collection.immutable.Seq
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

object MessageEcryption {

  case class EmbeddedBounty(amountOfBounty: Long, bountyReturnBlockHeight: Long, addrOfBounty: TxIndex)
  case class EncryptedMessage(
                         bountyOpt: Option[EmbeddedBounty],
                         author: NodeIdTag,
                         receivers: Seq[EncryptedSessionKey],
                         encrypted: ByteString,
                         iv: InitVector,
                         guid: Guid,
                         childGuids: Seq[Guid]
                       )
    extends MessageComposite
      with Threadable
      with Threaded
      with UtxoWatcher
      with Logging {

    /**
     * Only Threadable updates are merged: the child's guid is appended once, so applying the same
     * child again returns the message unchanged, while any other updater is logged and ignored.
     */
    override def apply[C >: MessageComposite](m: MessageUpdater): C = {
      m match {
        case th: Threadable =>
          if (childGuids.contains(th.guid)) this
          else this.copy(childGuids = childGuids :+ th.guid)

        case other => log.warn("Cannot add {} to Encrypted Msg", other)
          this
      }
    }

    /**
     * With a bounty, yields one TxIndex per receiver at consecutive indexes from addrOfBounty,
     * e.g. index 4 with three receivers gives 4, 5, 6; without a bounty the result is empty.
     */
    override def watch: Seq[TxIndex] = {
      bountyOpt map { bounty =>
        for {
          i <- receivers.indices
        } yield {
          bounty.addrOfBounty.copy(index = bounty.addrOfBounty.index + i)
        }
      } getOrElse(Seq())
    }

    def decrypt(receiver: NodeIdentity, lookup: NodeIdTag => NodeVerifier)(
      implicit ec: ExecutionContext): Future[BodyToBeEncrypted] = {

      // The author reads their own message through the first receiver entry that is not the
      // author, pairing their own signer with that receiver's key; this relies on
      // createSharedSecret giving the same bytes from either side of the pair.
      val (receiverData, sendPublicKeyAccount) = {
        if (receiver.id == author.nodeId) {
          receivers find(_.identity.nodeId != author.nodeId) map { found =>
            (found, lookup(found.identity))
          }
        } else {
          receivers find(_.identity.nodeId == receiver.id) map { rdata =>
            (rdata, lookup(author))
          }
        }
      } getOrElse {
        // Also reached when the author reads a message whose every receiver entry is the author.
        FailWithException.fail(s"Receiver ${receiver.id} is not in the recipient list")
      }

      val signer = receiver.defaultNodeVerifier.signer
      val sharedSecretF =
        signer.createSharedSecret(sendPublicKeyAccount.verifier.typedPublicKey)

      sharedSecretF.map { sharedSecret =>
        // Only unwrapping the session key is guarded: on failure the ids are logged and the error
        // rethrown, so the returned Future fails; an error while decrypting the body is not
        // logged.
        Try (CBCEncryption.decrypt(
          aesKeyFromByteArray(sharedSecret),
          receiverData.encryptedSessionKey.toArray,
          CBCEncryption.initVector(receiverData.iv.toArray))) match {
          case Success(s) =>
            val decryptedSessionKey = AESEncodedKey(s)
            val decryptedMessage = CBCEncryption.decrypt(
              decryptedSessionKey,
              encrypted.toArray,
              iv)
            decryptedMessage.toBodyToBeEncrypted
          case Failure(e) =>
            log.warn("REC {} author {} recdata {}", receiver.id, author, receiverData.identity)
            throw e
        }
      }
    }
  }

  case class AttachmentDetails(name: String, mimeType: String, size: Long)
  case class MessageAttachments(attachmentProvider: String,
                       attachmentDetails: Seq[AttachmentDetails] = List(),
                       key: AESEncodedKey = generateAESKey())

  def encryptWithEmbeddedSecret(amountOfBounty: Long,
                                bountyReturnBlockHeight: Long,
                                addrOfBounty: TxIndex,
                                sender: NodeIdentity,
                                receivers: Seq[NodeVerifier],
                                text: String,
                                attachments: Option[MessageAttachments],
                                secret: Array[Byte],
                                guid: Guid,
                                guids: Seq[Guid])(
      implicit ec: ExecutionContext): Future[EncryptedMessage] = {

    // Wraps the bounty fields in Some(EmbeddedBounty) and delegates to the Option-based overload.
    encryptWithEmbeddedSecret(Some(EmbeddedBounty(amountOfBounty, bountyReturnBlockHeight, addrOfBounty)),
      sender, receivers, text, attachments, secret, guid, guids)
  }

  case class EncryptedSessionKey(identity: NodeIdTag, iv: ByteString, encryptedSessionKey: ByteString) {
    // Rejects IVs shorter than 16 bytes with an IllegalArgumentException when the entry is built.
    require(iv.size >= 16, s"128 bit key minimum size, ${iv.size} not allowed")
  }
  case class BodyToBeEncrypted(text: String, secret: Array[Byte], attachmentsOpt: Option[MessageAttachments])

  def encryptWithEmbeddedSecret(bountyOpt: Option[EmbeddedBounty],
                                sender: NodeIdentity,
                                receivers: Seq[NodeVerifier],
                                text: String,
                                attachments: Option[MessageAttachments],
                                secret: Array[Byte],
                                guid: Guid,
                                guids: Seq[Guid])(
      implicit ec: ExecutionContext): Future[EncryptedMessage] = {

    // One session key per message, shared by every receiver; only this key encrypts the body.
    val sessionKey: AESEncodedKey = generateAESKey()

    val receiversEncryptedSessionKeys = receivers map { receiver =>
      val signer = sender.defaultNodeVerifier.signer
      val sharedSecretF =
        signer.createSharedSecret(receiver.verifier.typedPublicKey)

      // Each receiver gets a fresh IV, stored in its EncryptedSessionKey so decrypt can reuse it.
      val iv: InitVector = CBCEncryption.newInitVector(SeedBytes)

      sharedSecretF.map { sharedSecret =>
        val aesSessionKey = aesKeyFromByteArray(sharedSecret)
        EncryptedSessionKey(receiver.nodeIdTag,
          ByteString(iv.bytes),
          ByteString(CBCEncryption.encrypt(aesSessionKey, sessionKey.value, iv))
        )
      }
    }

    // Keeps receiver order, and fails the whole result if any shared secret fails.
    val seqEncSessKeysF = Future.sequence(receiversEncryptedSessionKeys)
    // The body is encrypted right away with its own IV while the key futures are still running.
    val iv: InitVector = CBCEncryption.newInitVector(SeedBytes)
    val encryptedMessage = CBCEncryption.encrypt(
      sessionKey,
      BodyToBeEncrypted(text, secret, attachments).toBytes,
      iv)

    seqEncSessKeysF map { encSessKeys =>
      EncryptedMessage(
        bountyOpt,
        NodeIdTag(sender.id, sender.tag),
        encSessKeys,
        ByteString(encryptedMessage),
        iv,
        guid,
        guids
      )
    }
  }

  /**
   * Returns a function, so an unknown node id and tag only fails with "No such user" when the
   * lookup is applied.
   */
  def createLookupId(identityServiceQuery: IdentityServiceQuery): NodeIdTag => NodeVerifier = nId => {
    identityServiceQuery.toVerifier(identityServiceQuery
      .accountOpt(nId.nodeId, nId.tag) getOrElse {
      FailWithException.fail(s"No such user ${nId.nodeId}")
    })
  }
}
