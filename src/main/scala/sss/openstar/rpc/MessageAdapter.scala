/*
 * Turns a saved inbox message into a flat AdaptedMessage record for presentation. The first adapt
 * decodes the stored payload through DecodedMessageCache and passes it to one of four overloads,
 * chosen by its decoded type. Each overload builds its record inside its own Future. The encrypted
 * overload decrypts the text, derives read receipts with toReadReceipt and carries the bounty
 * amount; the contact overloads describe the message using identity-service lookups. Index, guid
 * and saved time are always taken from the SavedMessage itself.
 */
package sss.openstar.rpc

import org.jsoup.Jsoup
import org.jsoup.safety.Safelist
import sss.ancillary.{FailWithException, Guid}
import sss.openstar.UniqueNodeIdentifier
import sss.openstar.account.NodeIdentity
import sss.openstar.identityledger.IdentityServiceQuery
import sss.openstar.message.MessageInBox.SavedMessage
import sss.openstar.message.payloads.MessageEcryption.EncryptedMessage
import sss.openstar.message.payloads._
import sss.openstar.message.{ConsumedMonitoredUtxo, DecodedMessageCache, MonitoredUtxo, UtxoQuery}
import sss.openstar.ui.rpc.{MessagePayloadType, ReadReceipt}
import sss.openstar.util.DateOps._

import java.time.LocalDateTime
import scala.concurrent.{ExecutionContext, Future}

/**
 * Messages combine various different things such as temporal, details, security, payment
 * etc. This adapter takes a 'batteries included' approach and is a convenient
 * place to get everything required to present messages of different types to
 * the caller.
 */
object MessageAdapter {

  case class AdaptedMessage(msgType: MessagePayloadType.MessagePayloadType,
                            index: Long,
                            guid: Guid,
                            children: Seq[Guid],
                            from: UniqueNodeIdentifier,
                            description: String,
                            coins: Option[Long],
                            receivedAt: LocalDateTime,
                            readReceipts: Seq[ReadReceipt])

  def adapt(savedMessage: SavedMessage)(implicit userId: NodeIdentity,
                                        utxoQuery: UtxoQuery,
                                        identityServiceQuery: IdentityServiceQuery,
                                        ec: ExecutionContext): Future[AdaptedMessage] = {

    // Decoding runs inside the Future, so a message that cannot be decoded fails the returned
    // Future, naming its payload type, instead of throwing to the caller.
    Future {
      DecodedMessageCache(savedMessage.msg)
        .getOrElse(FailWithException
          .fail(s"Can't decode message ${savedMessage.msg.msgPayload.payloadType}"))

    } flatMap {

      // Only these four decoded types are matched, and each is handed to the overload for that
      // type.
      case m: EncryptedMessage => adapt(savedMessage, m)
      case m: NewQuorumMemberMessage => adapt(savedMessage, m)
      case m: NewContactMessage => adapt(savedMessage, m)
      case m: CompletedNewContactMessage => adapt(savedMessage, m)
    }
  }

  /**
   * A read time is given only when the watched output was consumed below the bounty return height.
   * For example, consumed at height 90 with return height 100 gives the noticed time in millis,
   * while consumption at height 100, or no bounty at all, gives None.
   */
  def toReadReceipt(returnBlockHeightOpt: Option[Long])
                   (p: (UniqueNodeIdentifier, Option[MonitoredUtxo])): ReadReceipt = {
    val identity = p._1
    (p._2, returnBlockHeightOpt) match {

      case (Some(utxo: ConsumedMonitoredUtxo), Some(returnBlockHeight)) if (utxo.atHeight < returnBlockHeight) =>
         ReadReceipt(identity, Some(utxo.noticed.toMillis))

      case _ => ReadReceipt(identity, None)

    }
  }

  /**
   * decrypt yields a Future, so the nested Future is flattened, and a decryption failure fails the
   * result.
   */
  def adapt(savedMessage: SavedMessage, enc: EncryptedMessage)
           (implicit userId: NodeIdentity,
            identityServiceQuery: IdentityServiceQuery,
            txIndexQuery: UtxoQuery,
            ec: ExecutionContext): Future[AdaptedMessage] = {

    Future {
      val lookupId = MessageEcryption.createLookupId(identityServiceQuery)
      enc.decrypt(userId, lookupId) map { textWithSecret =>

        val guid = savedMessage.msg.guid
        // The stored envelope and the decrypted payload must share one guid, otherwise require
        // throws and the Future fails.
        require(guid == enc.guid, "Impossible, guids must be the same.")

        // Receivers and watched outputs are paired by position, each output looked up through the
        // UtxoQuery; zip stops at the shorter list.
        val readReceipts: Seq[ReadReceipt] = (enc.receivers
          .map(_.identity.nodeId)
          .zip(enc.watch.map(txIndexQuery)))
          .map(toReadReceipt(enc.bountyOpt.map(_.bountyReturnBlockHeight)))

        // The text is cut to its first 150 characters before Jsoup strips every tag with an empty
        // safelist, so a 200 character message keeps at most 150 characters.
        AdaptedMessage(
          MessagePayloadType.apply(savedMessage.msg.msgPayload.payloadType),
          savedMessage.index,
          savedMessage.msg.guid,
          enc.childGuids,
          enc.author.nodeId,
          Jsoup.clean(
            if (textWithSecret.text.length > 150) textWithSecret.text.substring(0, 150) else textWithSecret.text,
            Safelist.none()),
          enc.bountyOpt.map(_.amountOfBounty),
          savedMessage.savedAt,
          readReceipts)

      }
    } flatten
  }

  def adapt(savedMessage: SavedMessage, msg: NewQuorumMemberMessage)
           (implicit userId: NodeIdentity,
            identityServiceQuery: IdentityServiceQuery,
            ec: ExecutionContext
           ): Future[AdaptedMessage] = {

  // Quorum member messages get a fixed description, an empty sender and no receipts.
  Future {
      AdaptedMessage(
        MessagePayloadType.apply(savedMessage.msg.msgPayload.payloadType),
        savedMessage.index,
        savedMessage.msg.guid,
        Seq(),
        "",
        "Add new Quorum Member",
        None,
        savedMessage.savedAt,
        Seq.empty
      )
    }
  }

  def adapt(savedMessage: SavedMessage, msg: NewContactMessage)
           (implicit userId: NodeIdentity,
            identityServiceQuery: IdentityServiceQuery,
            ec: ExecutionContext
           ): Future[AdaptedMessage] = {

    Future {
      val paywalls = identityServiceQuery.paywalls(msg.invitor)
      val isReply = savedMessage.msg.parentGuid.isDefined
      // The category is lower-cased and looked up among the invitor's paywalls. A message with a
      // parent guid reads as a response, otherwise as a request, and no matching category yields
      // the bad request text.
      val desc = paywalls
        .find(_.category == msg.category.toLowerCase)
        .map(p =>
          if (isReply)
            s"${msg.invitor} responds by adding ${msg.invitee} to paywall category ${p.category} (currently ${p.amount.get})"
          else
            s"${msg.invitor} requests adding ${msg.invitee} to paywall category ${p.category} (currently ${p.amount.get})"
        ).getOrElse(s"Bad contact request from ${msg.invitor}")
      AdaptedMessage(
        MessagePayloadType.apply(savedMessage.msg.msgPayload.payloadType),
        savedMessage.index,
        savedMessage.msg.guid,
        Seq(),
        msg.invitor,
        desc,
        None,
        savedMessage.savedAt,
        Seq.empty
      )
    }

  }

  def adapt(savedMessage: SavedMessage,
            ncm: CompletedNewContactMessage)
           (implicit userId: NodeIdentity,
            identityServiceQuery: IdentityServiceQuery,
            ec: ExecutionContext
           ): Future[AdaptedMessage] = {

    Future {
      // Each party's current charge is read for its own category. The description gives the
      // invitee's charge as the amount to send and the invitor's charge as the amount to receive.
      val invitorCurrentAmount = identityServiceQuery.getCurrentCharge(ncm.invitor, ncm.invitorCategory)
      val inviteeCurrentAmount = identityServiceQuery.getCurrentCharge(ncm.invitee, ncm.inviteeCategory)

      val desc = s"${ncm.invitor} requires ${inviteeCurrentAmount} to send to ${ncm.invitee} and ${invitorCurrentAmount} to receive"

      // The type is fixed to NewContactType here instead of being read from the stored payload
      // type.
      AdaptedMessage(
        MessagePayloadType.NewContactType,
        savedMessage.index,
        savedMessage.msg.guid,
        Seq(),
        ncm.invitor,
        desc,
        None,
        savedMessage.savedAt,
        Seq.empty
      )
    }

  }
}
