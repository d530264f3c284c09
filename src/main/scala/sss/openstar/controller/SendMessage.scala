/*
 * Sends a composed message to a set of recipients, paying any storage and paywall charges each
 * recipient requires before delivery. sendToRecipients encodes the message, drops the sender from
 * the recipients, then has processProviderPayments walk the remaining recipients one at a time,
 * building and paying a transaction when charges are positive and wrapping the payload in a
 * PaywalledMessage either way. Only after every payment step succeeds is the message saved through
 * the event bus and an envelope sent to each recipient and its message stores. A failure at any
 * recipient fails the whole send, though payments already made for earlier recipients stand.
 */
package sss.openstar.controller

import sss.ancillary.{Guid, Logging}
import sss.db.Db
import sss.openstar.ExtraMessageKeys
import sss.openstar.{Currency, UniqueNodeIdentifier}
import sss.openstar.balanceledger._
import sss.openstar.chains.Chains.GlobalChainIdMask
import sss.openstar.chains.TxWriterActor
import sss.openstar.contract.SaleOrReturnSecretEnc
import sss.openstar.identityledger.IdentityServiceQuery
import sss.openstar.message._
import sss.openstar.message.MessageInBoxActor.SaveOutgoingMessage
import sss.openstar.message.payloads.PaywalledMessage
import sss.openstar.network.MessageEventBus
import sss.openstar.util.Amount
import sss.openstar.wallet.Wallet.CreditTooLow
import sss.openstar.wallet.UnlockedWallet

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.{Future, Promise}
import scala.util.{Failure, Success, Try}

object SendMessage {

  /**
   * Function shape matching sendToRecipients: sender, wallet, blocks to live, recipients, message,
   * parent guid and guid.
   */
  type SubmitMessage = (UniqueNodeIdentifier, UnlockedWallet[Currency], Int, Set[UniqueNodeIdentifier], MessageComposite, Option[Guid], Guid) => Future[Unit]
}

class SendMessage(
                   currentBlockHeight: () => Long,
                   serviceProviderPayment: ProviderStoreCharges,
                   paywallCharges: PaywallCharges
                 )(implicit db: Db,
                   events: MessageEventBus,
                   send: Send,
                   identityServiceQuery: IdentityServiceQuery,
                   chainId: GlobalChainIdMask) extends Logging {

  /**
   * Each envelope is paired with the nodes it goes to, which are the recipient plus its message
   * stores.
   */
  type PayWallResult = Seq[(PaywallEnvelope, Set[String])]

  // Pays the storage providers and paywall of each recipient in turn, collecting an envelope per recipient
  private def processProviderPayments(numBlocksToLive: Int,
                                      tos: Set[UniqueNodeIdentifier],
                                      userWallet: UnlockedWallet[Currency],
                                      msg: Message,
                                      acc: PayWallResult): Future[PayWallResult] = {

    // Recursion ends with the accumulated envelopes once every recipient has been handled.
    if (tos.isEmpty) Future.successful(acc)
    else {
      val to = tos.head
      log.info("Balance now {}", userWallet.w.balance())

      // Both charge lookups return Try, so a failure of either fails the future before anything is
      // paid for this recipient.
      Future.fromTry(for {
        chargePerMessage <- serviceProviderPayment(to)
        userPaywallCharge <- paywallCharges(userWallet.w.walletOwner, to)
      } yield (chargePerMessage, userPaywallCharge)
      ).flatMap { case (chargePerMessage, userPaywallCharge) =>

        // The paywall charge is turned into an Amount by the wallet and added to the storage
        // charge; a failed addition throws inside flatMap and so fails the future.
        val totalCharges: Amount = (userWallet.w.amount(userPaywallCharge) + chargePerMessage).get
        val providers = identityServiceQuery.messageStores(to) + to

        // With nothing to pay, no transaction is made and the wrapped payload carries no payment
        // index.
        if (totalCharges.value <= 0) {
          val wrappedPayload: MessagePayload = MessagePayloadDecoder.toPayloadOpt(PaywalledMessage(Some(userWallet.w.walletOwner), None, msg.msgPayload))
            .getOrElse(throw new Exception("Couildn't make payload from PaywalledMessage"))
          val wrappedMessage = Message(wrappedPayload, msg.guid, msg.parentGuid)
          processProviderPayments(numBlocksToLive, tos.tail, userWallet, msg, acc :+ (PaywallEnvelope(None, to, wrappedMessage), providers))
        } else {

          userWallet.w.createTx(totalCharges, numBlocksToLive) match {
            case Success(baseTx) =>

              // The storage output names the sender and the providers and expires at the current
              // height plus numBlocksToLive.
              val txPlusProviderCharge: Tx = if (chargePerMessage > 0) {
                val paymentProvider = TxOutput(chargePerMessage, SaleOrReturnSecretEnc(userWallet.w.walletOwner, providers.toSeq, None, currentBlockHeight() + numBlocksToLive))
                userWallet.w.appendOutputs(baseTx, paymentProvider)
              } else baseTx

              val txPlusUserPaywallCharge = if(userPaywallCharge > 0) {
                val paymentUserPaywall = TxOutput(userPaywallCharge, SaleOrReturnSecretEnc(userWallet.w.walletOwner, to, None, currentBlockHeight() + numBlocksToLive))
                userWallet.w.appendOutputs(txPlusProviderCharge, paymentUserPaywall)
              } else txPlusProviderCharge

              userWallet.payAsync(txPlusUserPaywallCharge).flatMap {
                case _: TxWriterActor.InternalCommit =>

                  // The provider output is the last one appended before any paywall output: for
                  // example, a base tx with 2 outputs puts it at index 2.
                  val providerPaymentIndex: Option[TxIndex] = if (chargePerMessage > 0) Some(TxIndex(txPlusProviderCharge.txId, txPlusProviderCharge.outs.size - 1)) else None

                  // The paywall output is always the final output: for example, 2 base outputs
                  // plus a provider output puts it at index 3.
                  val paywallPaymentTxIndex: Option[TxIndex] = if(userPaywallCharge > 0) Some(TxIndex(txPlusProviderCharge.txId, txPlusUserPaywallCharge.outs.size - 1)) else None

                  val wrappedPayload: MessagePayload = MessagePayloadDecoder.toPayloadOpt(PaywalledMessage(Some(userWallet.w.walletOwner), paywallPaymentTxIndex, msg.msgPayload))
                    .getOrElse(throw new Exception("Couildn't make payload from PaywalledMessage"))
                  val wrappedMessage = Message(wrappedPayload, msg.guid, msg.parentGuid)

                  log.debug("Sending guid {} parent guid {} to providers {}}", msg.guid, msg.parentGuid, providers)
                  processProviderPayments(numBlocksToLive, tos.tail, userWallet, msg, acc :+ (PaywallEnvelope(providerPaymentIndex, to, wrappedMessage), providers))

                // On a temporary nack this recipient is skipped with no envelope, and the rest are
                // still processed.
                case _: TxWriterActor.InternalTempNack =>
                  processProviderPayments(numBlocksToLive, tos.tail, userWallet, msg, acc)

                // Any other writer reply throws, failing the whole send.
                case other => throw new Exception(s"payAsync fail ${other.toString}")
              }

            // CreditTooLow is passed on unchanged so callers can tell insufficient funds apart
            // from other errors.
            case Failure(e: CreditTooLow) =>
              log.warn("CreditTooLow " + userWallet.w.walletOwner, e)
              Future.failed(e)

            // Other failures are replaced by an error naming the recipient.
            case Failure(e) =>
              log.warn("send in order failed {}", e)
              Future.failed(new Exception(s"Failed to create tx for delivery charge to " + to))
          }
        }
      }
    }
  }

  //TODO large groups? Make streamy
  def sendToRecipients(from: UniqueNodeIdentifier,
                       userWallet: UnlockedWallet[Currency],
                       numBlocksToLive: Int,
                       tos: Set[UniqueNodeIdentifier],
                       o: MessageComposite,
                       parentGuid: Option[Guid],
                       guid: Guid): Future[Unit] = {

    // Encoding runs in Try so an encoding error becomes a failed future rather than a thrown
    // exception.
    Try {
      log.debug("Message To Send begins")
      Message(MessagePayloadDecoder.toPayload(o), guid, parentGuid)
    } match {
      case Failure(e) => Future.failed(e)
      case Success(msg) =>
        // The sender is never charged or sent its own message.
        val tosMinusSelf = tos.filterNot(_ == from)
        for {

          // Saving and sending wait for all payments; if any fails, nothing is saved or sent.
          seqProviderPayments <- processProviderPayments(numBlocksToLive, tosMinusSelf, userWallet, msg, Seq.empty)
          _ <- saveMessage(from, tosMinusSelf.mkString(","), msg)

        } yield seqProviderPayments.map { case (paywallEnv, providers) =>
          // Envelopes go out only after the outgoing message has been saved.
          send(ExtraMessageKeys.PaywallEnvelope, paywallEnv, providers)
        }

    }
  }

  /**
   * The returned future completes only when whoever handles SaveOutgoingMessage completes the
   * promise carried in the event.
   */
  private def saveMessage(from: UniqueNodeIdentifier, to: String, msg: Message): Future[Unit] = {
    val p = Promise[Unit]()
    events.publish(SaveOutgoingMessage(from, msg, p))
    p.future
  }

}
