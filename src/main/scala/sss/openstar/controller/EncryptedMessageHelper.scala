/*
 * Sends one encrypted message to several named recipients, optionally paying each of them an
 * embedded bounty. sendMessageToMany checks the input, then uses toVerifier to turn names into
 * verifiers whose key type matches the sender's default. When the amount is positive,
 * setupEmbeddedBounty pays one transaction with a sale-or-return output per recipient. A fresh
 * 16-byte secret goes into the encrypted message and into each bounty output, and the message is
 * then passed to the implicit SubmitMessage. Expected failures come back as Result problems, while
 * other exceptions fail the returned Future.
 */
package sss.openstar.controller

import sss.ancillary.{Guid, Logging}
import sss.openstar.Currency
import sss.openstar.account.NodeSigner.KeyType
import sss.openstar.account.{NodeIdentity, NodeVerifier}
import sss.openstar.balanceledger.TxIndex
import sss.openstar.chains.TxWriterActor.{InternalCommit, InternalTempNack}
import sss.openstar.contract.SaleOrReturnSecretEnc
import sss.openstar.controller.SendMessage.SubmitMessage
import sss.openstar.crypto.SeedBytes
import sss.openstar.identityledger.IdentityServiceQuery
import sss.openstar.message.payloads.MessageEcryption
import sss.openstar.message.payloads.MessageEcryption.{EmbeddedBounty, MessageAttachments}
import sss.openstar.ui.rpc._
import sss.openstar.util.Amount
import sss.openstar.wallet.UnlockedWallet
import sss.openstar.wallet.Wallet.CreditTooLow

import scala.concurrent.{ExecutionContext, Future}

object EncryptedMessageHelper extends Logging {

  /**
   * Fixed claim window passed to submitMessage, separate from the caller's numBlocksToLive.
   */
  private val numBlocksForProviderToClaimWithin = 10

  /**
   * The lookups run inside a Future on ec, and surviving verifiers keep the order of tos.
   */
  private def toVerifier(identityServiceQuery: IdentityServiceQuery,
                         keyType: KeyType,
                         tos: Seq[String])(implicit ec: ExecutionContext): Future[Seq[NodeVerifier]] = Future {
    // recipients that are unknown or use a different key type are dropped
    tos.map { to =>
      identityServiceQuery.accountOpt(to) match {
        case Some(pkAc) if pkAc.typedPublicKey.keyType == keyType => Some(identityServiceQuery.toVerifier(pkAc))
        case Some(pkAc) =>
          log.info(s"Default keyTypes do not match, sender: $keyType, recip: ${pkAc.typedPublicKey.keyType}")
          None
        case None =>
          log.info(s"No such user $to in $tos, dropping message recipient")
          None
      }
    } collect {
      case Some(pki) => pki
    }
  }

  private def setupEmbeddedBounty(userWallet: UnlockedWallet[Currency],
                                  amountValue: Long,
                                  secretOpt: Option[Array[Byte]],
                                  sender: NodeIdentity,
                                  foundTos: Seq[NodeVerifier],
                                  numBlocksToLive: Int)(implicit ec: ExecutionContext): Future[Result[EmbeddedBounty]] = {

    // The same height goes into every output and into the bounty, e.g. height 500 with
    // numBlocksToLive 20 gives 520.
    val returnBlockHeight = userWallet.w.currentBlockHeight() + numBlocksToLive
    val amount: Amount = userWallet.w.amount(amountValue)

    // The total charge is the per-recipient amount times the recipient count, e.g. 5 × 3 = 15. A
    // createTx failure becomes a failed Future, but the get on the product runs eagerly and throws
    // straight out of this method.
    Future.fromTry(userWallet.w.createTx((amount * foundTos.size).get, numBlocksToLive)) flatMap { baseTx =>
      val paymentsOut = foundTos.map { foundTo => userWallet.w.output(
        amount,
        SaleOrReturnSecretEnc(
          sender.id,
          foundTo.nodeIdTag.nodeId,
          secretOpt,
          returnBlockHeight))
      }
      // the bounty outputs start after the outputs of the base tx
      val startToPaymentIndex = baseTx.outs.size
      // Outputs are appended in foundTos order, so with a base tx of 2 outputs the recipients'
      // outputs sit at indices 2, 3 and 4.
      val tx = userWallet.w.appendOutputs(baseTx, paymentsOut: _*)
      userWallet.payAsync(tx) map { r =>
        (tx, startToPaymentIndex, foundTos, returnBlockHeight, r)
      }
    }
  } map {
    // The tuple carries the built tx and its context out to this outer map, which turns the
    // payment reply into a Result.
    case (tx, startToPaymentIndex, tos, returnBlockHeight, r) =>
      r match {
        // Only a commit yields success, and the bounty records the per-recipient amount rather
        // than the total.
        case InternalCommit(_, _, _) =>

          log.info(s"Successfully committed base tx for $amountValue tos: ${tos.map(_.nodeIdTag.nodeId)} author: ${sender.id}")
          success[EmbeddedBounty](
            EmbeddedBounty(
              amountValue,
              returnBlockHeight,
              TxIndex(tx.txId, startToPaymentIndex)))

        // A temporary nack is reported as retryable, without logging the tx.
        case _: InternalTempNack => problem("Network busy, try again.")
        case _ =>
          log.error("Problem paying for message delivery")
          log.error((tx, startToPaymentIndex, tos, returnBlockHeight, r).toString)
          problem("Problem paying for message delivery, see log.")
      }
  }

  def sendMessageToMany(guid: Guid,
                        text: String,
                        attachments: Option[MessageAttachments],
                        amountValue: Long,
                        tos: Seq[String],
                        numBlocksToLive: Int,
                        parentGuidOpt: Option[Guid])
                       (implicit userWallet: UnlockedWallet[Currency],
                        identityServiceQuery: IdentityServiceQuery,
                        sender: NodeIdentity,
                        submitMessage: SubmitMessage,
                        ec: ExecutionContext): Future[Result[Boolean]] = {

    // Checks run in order, so an empty recipient list is reported before an empty body, and
    // whitespace-only text counts as no body.
    tos match {
      case _ if tos.isEmpty =>
        Future.successful(problem("Message has no recipients"))
      case _ if text.trim.isEmpty && attachments.isEmpty =>
        Future.successful(problem("Message has no body and no attachments"))
      case _ =>
        val receiversMustHaveMatchingKeyType = sender.defaultNodeVerifier.verifier.typedPublicKey.keyType

        toVerifier(identityServiceQuery, receiversMustHaveMatchingKeyType, tos) flatMap { foundTos =>
          // The secret is generated even when there is no bounty, because encryption always embeds
          // it.
          val secret = SeedBytes.secureSeed(16)
          val secretOpt: Option[Array[Byte]] = Option(secret)
          // This throws inside flatMap, so the Future fails instead of returning a problem, and
          // recover below does not catch it.
          require(foundTos.nonEmpty, s"No valid recipients in $tos ")

          (if (amountValue > 0) {
            // An amount of zero or less skips payment entirely. Otherwise the bounty Result is
            // lifted into an Option so both branches share one type.
            setupEmbeddedBounty(
              userWallet,
              amountValue,
              secretOpt,
              sender,
              foundTos,
              numBlocksToLive) map (_ map (Some(_)))
          } else Future.successful[Result[Option[EmbeddedBounty]]](success(None))) flatMap {

            // A payment problem stops the send before anything is encrypted or submitted.
            case Left(p) =>
              Future.successful(problem[Boolean](p))
            case Right(bountyOpt) =>
              val encryptedMessageF = MessageEcryption.encryptWithEmbeddedSecret(
                bountyOpt,
                sender,
                foundTos,
                text,
                attachments,
                secret,
                guid,
                Seq.empty)

              encryptedMessageF flatMap { encryptedMessage =>
                // Node ids are gathered into a set, so duplicates collapse, and the guid is read
                // back from the encrypted message.
                submitMessage(
                  sender.id,
                  userWallet,
                  numBlocksForProviderToClaimWithin,
                  foundTos.map(_.nodeIdTag.nodeId).toSet,
                  encryptedMessage,
                  parentGuidOpt,
                  encryptedMessage.guid)
              } map (_ => ok) recover {
                // Only CreditTooLow is turned into a problem; any other failure leaves the Future
                // failed.
                case _: CreditTooLow => problem[Boolean](CreditTooLowProblem)
              }
          }
        }
    }
  }
}
