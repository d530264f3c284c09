/*
 * Builds a contact-request message from UI input and submits it through the implicitly supplied
 * SubmitMessage, yielding ok when done. One fresh guid is shared by the payload and the
 * submission. Only a Wallet.CreditTooLow failure becomes a CreditTooLowProblem result; any other
 * failure leaves the Future failed.
 */
package sss.openstar.controller

import sss.openstar.Currency
import sss.openstar.controller.SendMessage.SubmitMessage
import sss.openstar.rpc.UserSession
import sss.openstar.ui.rpc.{CreditTooLowProblem, NewContactMessage, ResultOk, ok, problem}
import sss.openstar.util.GuidFromByteString
import sss.openstar.wallet.Wallet

import scala.concurrent.Future
import scala.concurrent.ExecutionContext.Implicits.global
import scala.util.Try

object ContactHelper {

  /**
   * 7 * 24 gives 168, passed as the time-to-live for each submission.
   */
  val defaultTimeToLiveForContactTxs: Int = 7 * 24

  /**
    * Creates a new contact request message and attempts to send it.
    */
  def sendRequest(session: UserSession[_ <: Currency], msgFromUi: NewContactMessage)
                 (implicit submitMessage: SubmitMessage): Future[ResultOk] = {

    import session._

    // Try turns an exception from guid or avatar lookup into a failed Future instead of a throw.
    Future.fromTry(Try {
      // A UI-supplied avatar wins; otherwise the logged-in user's avatar is used, which may itself
      // be empty.
      val lookedupContactAvatar = if (msgFromUi.contactAvatar.isDefined) {
        msgFromUi.contactAvatar.map(bs => akka.util.ByteString(bs.toByteArray))
      } else {
        session.loggedInUser.avatar
      }
      (GuidFromByteString(), lookedupContactAvatar)
    }) flatMap { case (guid, avatar) =>
      sss.openstar.message.payloads.NewContactMessage.create(msgFromUi.from,
        msgFromUi.to,
        avatar,
        msgFromUi.paywallCategory,
        guid,
        session.nodeId) map { msg =>
        (guid, msg)
      }
    } flatMap { case (guid, msg) =>

      // The parent id becomes None when absent or when idToGuid finds no match.
      submitMessage(nodeId.id,
        userAdaWallet,
        defaultTimeToLiveForContactTxs,
        Set(msgFromUi.to),
        msg,
        msgFromUi.parentIdOpt.flatMap(session.messages.idToGuid),
        guid)

    } map { _ => ok } recover {
      case e: Wallet.CreditTooLow => problem(CreditTooLowProblem)
    }

  }
}
