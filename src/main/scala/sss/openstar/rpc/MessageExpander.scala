/*
 * Turns a stored inbox message into the detailed display record sent over RPC. The first expand
 * decodes the payload inside a Future, then picks one of three overloads by payload type. Each
 * overload fills the same common fields (index, sender, save time in millis, parent index, payload
 * classifier) and adds its own details. Parent and child guids become message indices through the
 * implicit lookup function. Contact payloads add current charges from the identity service, and
 * encrypted payloads are decrypted with the session's node id.
 */
package sss.openstar.rpc

import com.google.protobuf.ByteString.copyFrom
import sss.ancillary.{FailWithException, Logging}
import sss.openstar.Currency
import sss.openstar.identityledger.IdentityServiceQuery
import sss.openstar.message.payloads.CompletedNewContactMessage
import sss.openstar.message.payloads.MessageEcryption.EncryptedMessage
import sss.openstar.message.payloads.MessageEcryption.createLookupId
import sss.openstar.message.payloads.NewContactMessage
import sss.openstar.message.DecodedMessageCache
import sss.openstar.message.MessageInBox.SavedMessage
import sss.openstar.message.UtxoQuery
import sss.openstar.ui.rpc._

import scala.concurrent.ExecutionContext
import scala.concurrent.Future
import sss.openstar.ui.rpc.RpcDetailedNewContactMessage.InviteePaywalls

object MessageExpander extends  Logging {

  def expand(savedMessage: SavedMessage)(implicit us: UserSession[_ <: Currency],
             identityServiceQuery: IdentityServiceQuery,
             txIndexQuery: UtxoQuery,
             lookup: UserSessionFactory.LookUpMessageByGuid,
             ec: ExecutionContext):Future[RpcDetailedDisplayMessage] = {

    // Decoding runs inside the Future, so an undecodable payload fails the returned Future instead
    // of throwing to the caller. A decoded type that none of the three cases matches fails it with
    // a MatchError.
    Future(
      DecodedMessageCache(savedMessage.msg).getOrElse {
        FailWithException.fail(s"Can't decode message ${savedMessage.msg.msgPayload.payloadType}")
      })
      .flatMap {
        case em: EncryptedMessage =>
          expand(savedMessage, em)

        case nm: NewContactMessage =>
          expand(savedMessage, nm)

        case ncm: CompletedNewContactMessage =>
          expand(savedMessage, ncm)
      }
  }

  /**
   * For an accepted invite, both sides show the charge the identity service reports now for their
   * category. The invitee side is a single paywall category, and the preview text is left empty.
   */
  def expand(savedMessage: SavedMessage, ncm: CompletedNewContactMessage)
            (implicit lookupMsgByGuid: UserSessionFactory.LookUpMessageByGuid,
             userSession: UserSession[_ <: Currency],
             identityServiceQuery: IdentityServiceQuery,
             ec: ExecutionContext):Future[RpcDetailedDisplayMessage] = {

    Future {
      // A message with no parent guid, or one the lookup cannot find, gives None.
      val parentIdOpt = savedMessage.msg.parentGuid
        .flatMap(lookupMsgByGuid).map(_.index)

      val subMessage = {
        val invitorCurrentAmount = identityServiceQuery.getCurrentCharge(ncm.invitor, ncm.invitorCategory)
        val inviteeCurrentAmount = identityServiceQuery.getCurrentCharge(ncm.invitee, ncm.inviteeCategory)

        RpcDetailedNewContactMessage(
          ncm.invitorCategory, invitorCurrentAmount, ncm.invitee,
          InviteePaywalls.PaywallCategory(PaywallCategory(ncm.inviteeCategory, inviteeCurrentAmount)))

      }
      RpcDetailedDisplayMessage(
        savedMessage.index,
        ncm.invitor,
        "",
        MilliUtils.getAsMilli(savedMessage.savedAt),
        parentIdOpt = parentIdOpt,
        msgPayloadClassifier = savedMessage.msg.msgPayload.payloadType,
        details = RpcDetailedDisplayMessage.Details.Contact(subMessage)
      )
    }
  }

  /**
   * For a pending invite, the invitee side lists every paywall registered for the session's own
   * node id. The charge shown is the invitor's current charge for the requested category.
   */
  def expand(savedMessage: SavedMessage, ncm: NewContactMessage)
            (implicit lookupMsgByGuid: UserSessionFactory.LookUpMessageByGuid,
             userSession: UserSession[_ <: Currency],
             identityServiceQuery: IdentityServiceQuery,
             ec: ExecutionContext):Future[RpcDetailedDisplayMessage] = {

    Future {
      val parentIdOpt = savedMessage.msg.parentGuid
        .flatMap(lookupMsgByGuid).map(_.index)

      val subMessage = {
        val myPaywalls = identityServiceQuery.paywalls(userSession.nodeId.id).map{pw =>
          // A paywall with no amount throws here, which fails the returned Future.
          PaywallCategory(pw.category, pw.amount.get)
        }

        val currentAmount = identityServiceQuery.getCurrentCharge(ncm.invitor, ncm.category)

        RpcDetailedNewContactMessage(
          ncm.category, currentAmount, ncm.invitee,
          InviteePaywalls.PaywallCategories(SeqPaywallCategory(myPaywalls)))

      }
      RpcDetailedDisplayMessage(
        savedMessage.index,
        ncm.invitor,
        "",
        MilliUtils.getAsMilli(savedMessage.savedAt),
        parentIdOpt = parentIdOpt,
        msgPayloadClassifier = savedMessage.msg.msgPayload.payloadType,
        details = RpcDetailedDisplayMessage.Details.Contact(subMessage)
      )
    }
  }

  def expand(savedMessage: SavedMessage, enc: EncryptedMessage)
            (implicit userSession: UserSession[_ <: Currency],
             identityServiceQuery: IdentityServiceQuery,
             txIndexQuery: UtxoQuery,
             lookupMsgByGuid: UserSessionFactory.LookUpMessageByGuid,
              ec: ExecutionContext):Future[RpcDetailedDisplayMessage] = {

    // decrypt itself returns a Future, so this outer Future holds a nested one. The flatten at the
    // end joins them, and a failed decrypt fails the result.
    Future {
      //TODO handle failed decrypt
      val lookupId = createLookupId(identityServiceQuery)
      // Decryption uses the session's node id and a lookup id built from the identity service.
      val textWithSecretF = enc.decrypt(userSession.nodeId, lookupId)

      textWithSecretF map {textWithSecret =>
        //Only register attachments if the decrypt succeeds
        textWithSecret.attachmentsOpt foreach { attachments =>
          userSession.messageAttachments(savedMessage.msg.guid, attachments)
        }

        // When there are no attachments, the file list is empty.
        val files = textWithSecret.attachmentsOpt.map { details =>
          details.attachmentDetails.map(detail => FileData(detail.name, detail.mimeType, detail.size))
        }.getOrElse(Seq.empty)

        //resolve all the children
        val children = enc.childGuids.map(lookupMsgByGuid).collect {
          // Child guids the lookup cannot resolve are dropped, so this list can be shorter than
          // childGuids.
          case Some(goodChild) => goodChild.index
        }

        // pair each receiver with the utxo watched for its read receipt
        val readReceipts = enc.receivers.map(to => to.identity.nodeId)
          .zip(enc.watch.map(txIndexQuery))
          .map(MessageAdapter.toReadReceipt(enc.bountyOpt.map(_.bountyReturnBlockHeight)))

        // A failed require throws inside the map, so it fails the returned Future instead of
        // escaping.
        require(savedMessage.msg.guid == enc.guid, s"${enc.guid} nmust equal ${savedMessage.msg.guid}, developer error")

        val parentIdOpt = savedMessage.msg.parentGuid.flatMap(lookupMsgByGuid).map(_.index)

        val tos = enc.receivers.map { to => to.identity.nodeId }.toSet
        // Building the set would silently merge repeated receivers. For receivers a, b, a the set
        // has size 2 against 3 receivers, so the Future fails.
        require(enc.receivers.size ==  tos.size,s"${enc.receivers.map(_.identity)} has duplicates!")

        // The preview keeps only the first 50 characters, so a 120-character text shows characters
        // 0 to 49. The full text still goes into the encrypted details.
        RpcDetailedDisplayMessage(
          savedMessage.index,
          enc.author.nodeId,
          (if(textWithSecret.text.length > 50) textWithSecret.text.substring(0, 50) else textWithSecret.text),
          MilliUtils.getAsMilli(savedMessage.savedAt),
          parentIdOpt,
          savedMessage.msg.msgPayload.payloadType,
          RpcDetailedDisplayMessage.Details.Encrypted(
            RpcDetailedEncryptedMessage(
              enc.bountyOpt.map(_.amountOfBounty),
              tos.toSeq,
              textWithSecret.text,
              files,
              readReceipts,
              children,
              copyFrom(enc.guid.value)
            ))
        )
      }
    }.flatten
  }

}
