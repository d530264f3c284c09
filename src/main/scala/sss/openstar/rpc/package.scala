/*
 * Converts service-layer Result values into generated RPC response messages, each built around a
 * oneof named Either. A Result is an Either whose left side is turned into an app error with
 * toAppError. Each implicit Massge instance pairs one payload type with one response type, and the
 * generic massage method finds that instance and applies it. Most instances fold Left into Problem
 * and Right into Value, wrapping sequence payloads in a list message first. The last four have
 * Option payloads and also produce Empty when the Right holds None; no state is shared, so calls
 * may come in any order.
 */
package sss.openstar

import cats.syntax.either._
import com.google.protobuf.ByteString
import sss.openstar.ui.rpc._

package object rpc {

  /**
   * Type class mapping a Result carrying K to one response message T; because it has a single
   * abstract method, each instance below is written as a plain lambda and converted to it.
   */
  trait Massge[K, T <: BaseResult] {
    def massage(r: Result[K]): T
  }

  /**
   * Picks the instance by implicit search over both type parameters. Boolean, String and Long each
   * have several instances, so for those payloads the caller must fix T, by an explicit type
   * argument or an expected result type, or the search cannot pick one.
   */
  def massage[K, T <: BaseResult](r: Result[K])(implicit m:Massge[K, T]): T = m.massage(r)

  /**
   * Shape shared by the fold-based instances: leftMap turns the error into an app error, then fold
   * sends Left to Problem and Right unchanged to Value, and of builds the message around the
   * chosen case. The type argument on fold makes both branches yield the oneof type rather than
   * two unrelated case classes.
   */
  implicit val massageResultGetPreparedForSystemUpdate
  : Massge[PreparedForSystemUpdate, ResultGetPreparedForSystemUpdate] = {
    (r: Result[PreparedForSystemUpdate]) =>
      ResultGetPreparedForSystemUpdate.of(r
        .leftMap(_.toAppError)
        .fold[ResultGetPreparedForSystemUpdate.Either]
      (ResultGetPreparedForSystemUpdate.Either.Problem, ResultGetPreparedForSystemUpdate.Either.Value))
  }

  /**
   * First of many Boolean instances. Right(false) still becomes Value(false), not a Problem, so a
   * failure reaches the client only through a Left.
   */
  implicit val massageRespondSystemUpdateProposal
  : Massge[Boolean, ResultRespondSystemUpdateProposal] = {
    (r: Result[Boolean]) =>
      ResultRespondSystemUpdateProposal.of(r
        .leftMap(_.toAppError)
        .fold[ResultRespondSystemUpdateProposal.Either]
      (ResultRespondSystemUpdateProposal.Either.Problem, ResultRespondSystemUpdateProposal.Either.Value))
  }

  implicit val massageCreateSystemUpdateProposal
  : Massge[Boolean, ResultCreateSystemUpdateProposal] = {
    (r: Result[Boolean]) =>
      ResultCreateSystemUpdateProposal.of(r
        .leftMap(_.toAppError)
        .fold[ResultCreateSystemUpdateProposal.Either]
      (ResultCreateSystemUpdateProposal.Either.Problem,
        ResultCreateSystemUpdateProposal.Either.Value))
  }

  /**
   * Long payloads pass through untouched: Right(42L) yields a message whose oneof is Value(42).
   */
  implicit val massageCountIdentities: Massge[Long, ResultCountIdentities] = {
    (r: Result[Long]) =>
      ResultCountIdentities.of(r
        .leftMap(_.toAppError)
        .fold[ResultCountIdentities.Either]
      (ResultCountIdentities.Either.Problem, ResultCountIdentities.Either.Value))
  }

  implicit val massageCostToContact: Massge[Long, ResultCostToContact] = {
    (r: Result[Long]) =>
      ResultCostToContact.of(
        r.leftMap(_.toAppError)
        .fold[ResultCostToContact.Either]
      (ResultCostToContact.Either.Problem, ResultCostToContact.Either.Value))
  }

  /**
   * bimap converts both sides in one pass, the error to an app error and the Seq[String] into a
   * SeqString message, because the Value case holds that message rather than a bare sequence. An
   * empty Seq still gives a Value holding an empty wrapper, not a Problem.
   */
  implicit val massageFetchIdentities: Massge[Seq[String], ResultFetchIdentities] = {
    (r: Result[Seq[String]]) =>
      ResultFetchIdentities.of(r
        .bimap(_.toAppError, SeqString(_))
        .fold[ResultFetchIdentities.Either]
      (ResultFetchIdentities.Either.Problem, ResultFetchIdentities.Either.Value))
  }

  /**
   * Same wrapping as above, with contacts placed in an RpcContacts message before the fold.
   */
  implicit val massageListContacts: Massge[Seq[RpcContact], ResultSeqContacts] = {
    (r: Result[Seq[RpcContact]]) =>
      ResultSeqContacts.of(
        r.bimap(_.toAppError, RpcContacts(_))
        .fold[ResultSeqContacts.Either]
      (ResultSeqContacts.Either.Problem, ResultSeqContacts.Either.Value))
  }

  /**
   * Providers are wrapped in RegisteredProviders; on a Left the wrapping is skipped and only the
   * error is mapped.
   */
  implicit val massageListProviders: Massge[Seq[RegisteredProvider], ResultRegisteredProviders] = {
    (r: Result[Seq[RegisteredProvider]]) =>
      ResultRegisteredProviders.of(r
        .bimap(_.toAppError, RegisteredProviders(_))
        .fold[ResultRegisteredProviders.Either]
      (ResultRegisteredProviders.Either.Problem, ResultRegisteredProviders.Either.Value))
  }

  /**
   * From here the Boolean instances repeat the fold shape unchanged; only the response message
   * type differs, and that type is what selects the instance.
   */
  implicit val massageLogout: Massge[Boolean, ResultLogout] = {
    (r: Result[Boolean]) => ResultLogout.of(r
      .leftMap(_.toAppError)
      .fold[ResultLogout.Either]
    (ResultLogout.Either.Problem, ResultLogout.Either.Value))
  }

  implicit val massageTrusteeMessage: Massge[Boolean, ResultTrusteeMessage] = {
    (r: Result[Boolean]) => ResultTrusteeMessage.of(
      r.leftMap(_.toAppError)
      .fold[ResultTrusteeMessage.Either]
    (ResultTrusteeMessage.Either.Problem, ResultTrusteeMessage.Either.Value))
  }

  implicit val massageChargeClientsAccount: Massge[Boolean, ResultChargeClientsAccount] = {
    (r: Result[Boolean]) => ResultChargeClientsAccount.of(r
      .leftMap(_.toAppError)
      .fold[ResultChargeClientsAccount.Either]
    (ResultChargeClientsAccount.Either.Problem, ResultChargeClientsAccount.Either.Value))
  }

  implicit val massageTransferBetweenClientAccounts
  : Massge[Boolean, ResultTransferBetweenClientAccounts] = {
    (r: Result[Boolean]) => ResultTransferBetweenClientAccounts.of(r
      .leftMap(_.toAppError)
      .fold[ResultTransferBetweenClientAccounts.Either]
    (ResultTransferBetweenClientAccounts.Either.Problem,
      ResultTransferBetweenClientAccounts.Either.Value))
  }

  implicit val massageWithdrawFromClientAccount
  : Massge[Boolean, ResultWithdrawFromClientAccount] = {
    (r: Result[Boolean]) => ResultWithdrawFromClientAccount.of(r
      .leftMap(_.toAppError)
      .fold[ResultWithdrawFromClientAccount.Either]
    (ResultWithdrawFromClientAccount.Either.Problem, ResultWithdrawFromClientAccount.Either.Value))
  }

  /**
   * The flag from the Right is forwarded as is; this mapping does not inspect whether it is true
   * or false.
   */
  implicit val massageSendEncryptedMessage: Massge[Boolean, ResultSendEncryptedMessage] = {
    (r: Result[Boolean]) => ResultSendEncryptedMessage.of(r
      .leftMap(_.toAppError)
      .fold[ResultSendEncryptedMessage.Either]
    (ResultSendEncryptedMessage.Either.Problem,ResultSendEncryptedMessage.Either.Value))
  }

  implicit val massageSendNewContactMessage: Massge[Boolean, ResultSendNewContactMessage] = {
    (r: Result[Boolean]) => ResultSendNewContactMessage.of(r
      .leftMap(_.toAppError)
      .fold[ResultSendNewContactMessage.Either]
    (ResultSendNewContactMessage.Either.Problem, ResultSendNewContactMessage.Either.Value))
  }

  implicit val massageRemoveProvider: Massge[Boolean, ResultRemoveProvider] = {
    (r: Result[Boolean]) => ResultRemoveProvider.of(r
      .leftMap(_.toAppError)
      .fold[ResultRemoveProvider.Either]
    (ResultRemoveProvider.Either.Problem, ResultRemoveProvider.Either.Value))
  }

  implicit val massageAddProvider: Massge[Boolean, ResultAddProvider] = {
    (r: Result[Boolean]) => ResultAddProvider.of(r
      .leftMap(_.toAppError)
      .fold[ResultAddProvider.Either]
    (ResultAddProvider.Either.Problem, ResultAddProvider.Either.Value))
  }

  implicit val massageSetPaywallCategory: Massge[Boolean, ResultSetPaywallCategory] = {
    (r: Result[Boolean]) => ResultSetPaywallCategory.of(r
      .leftMap(_.toAppError)
      .fold[ResultSetPaywallCategory.Either]
    (ResultSetPaywallCategory.Either.Problem, ResultSetPaywallCategory.Either.Value))
  }

  implicit val massageDeletePaywallCategory: Massge[Boolean, ResultDeletePaywallCategory] = {
    (r: Result[Boolean]) => ResultDeletePaywallCategory.of(r
      .leftMap(_.toAppError)
      .fold[ResultDeletePaywallCategory.Either]
    (ResultDeletePaywallCategory.Either.Problem, ResultDeletePaywallCategory.Either.Value))
  }

  implicit val massageDeleteMessage: Massge[Boolean, ResultDeleteMessage] = {
    (r: Result[Boolean]) => ResultDeleteMessage.of(r
      .leftMap(_.toAppError)
      .fold[ResultDeleteMessage.Either]
    (ResultDeleteMessage.Either.Problem, ResultDeleteMessage.Either.Value))
  }

  implicit val massageSetAvatar: Massge[Boolean, ResultSetAvatar] = {
    (r: Result[Boolean]) => ResultSetAvatar.of(r
      .leftMap(_.toAppError)
      .fold[ResultSetAvatar.Either]
    (ResultSetAvatar.Either.Problem, ResultSetAvatar.Either.Value))
  }

  implicit val massageDeleteAttachment: Massge[Boolean, ResultDeleteAttachment] = {
    (r: Result[Boolean]) => ResultDeleteAttachment.of(r
      .leftMap(_.toAppError)
      .fold[ResultDeleteAttachment.Either]
    (ResultDeleteAttachment.Either.Problem, ResultDeleteAttachment.Either.Value))
  }

  /**
   * String instances begin here; the string inside a Right is placed in Value without any change.
   */
  implicit val massageSetEmail: Massge[String, ResultSetEmail] = {
    (r: Result[String]) => ResultSetEmail.of(r
      .leftMap(_.toAppError)
      .fold[ResultSetEmail.Either]
    (ResultSetEmail.Either.Problem, ResultSetEmail.Either.Value))
  }

  implicit val massageCreateIdentityBearerAttribute
  : Massge[String, ResultCreateIdentityBearerAttribute] = {
    (r: Result[String]) => ResultCreateIdentityBearerAttribute.of(r
      .leftMap(_.toAppError)
      .fold[ResultCreateIdentityBearerAttribute.Either]
    (ResultCreateIdentityBearerAttribute.Either.Problem,
      ResultCreateIdentityBearerAttribute.Either.Value))
  }

  /**
   * Encrypt and decrypt results are forwarded as strings; no encoding or checking happens in this
   * mapping.
   */
  implicit val massageHostEncrypt: Massge[String, ResultHostEncrypt] = {
    (r: Result[String]) => ResultHostEncrypt.of(r
      .leftMap(_.toAppError)
      .fold[ResultHostEncrypt.Either]
    (ResultHostEncrypt.Either.Problem, ResultHostEncrypt.Either.Value))
  }

  implicit val massageHostDecrypt: Massge[String, ResultHostDecrypt] = {
    (r: Result[String]) => ResultHostDecrypt.of(r
      .leftMap(_.toAppError)
      .fold[ResultHostDecrypt.Either]
    (ResultHostDecrypt.Either.Problem, ResultHostDecrypt.Either.Value))
  }

  implicit val massageCreateUser: Massge[String, ResultCreateUser] = {
    (r: Result[String]) => ResultCreateUser.of(r
      .leftMap(_.toAppError)
      .fold[ResultCreateUser.Either]
    (ResultCreateUser.Either.Problem, ResultCreateUser.Either.Value))
  }

  /**
   * Int payload: Right(7) becomes Value(7), and a Left becomes Problem carrying the mapped app
   * error.
   */
  implicit val massageCountMessages: Massge[Int, ResultCountMessages] = {
    (r: Result[Int]) =>
      ResultCountMessages.of(r.leftMap(_.toAppError)
        .fold[ResultCountMessages.Either]
      (ResultCountMessages.Either.Problem, ResultCountMessages.Either.Value))
  }

  /**
   * Balance results are Long and pass straight through, as with the counts above.
   */
  implicit val massageBalance: Massge[Long, ResultBalance] = {
    (r: Result[Long]) => ResultBalance.of(r
      .leftMap(_.toAppError)
      .fold[ResultBalance.Either]
    (ResultBalance.Either.Problem, ResultBalance.Either.Value))
  }

  implicit val massageClientBalance: Massge[Long, ResultClientBalance] = {
    (r: Result[Long]) => ResultClientBalance.of(r
      .leftMap(_.toAppError)
      .fold[ResultClientBalance.Either]
    (ResultClientBalance.Either.Problem, ResultClientBalance.Either.Value))
  }

  implicit val massageCurrencyWithdrawal: Massge[Boolean, ResultCurrencyWithdrawal] = {
    (r: Result[Boolean]) => ResultCurrencyWithdrawal.of(r
      .leftMap(_.toAppError)
      .fold[ResultCurrencyWithdrawal.Either]
    (ResultCurrencyWithdrawal.Either.Problem, ResultCurrencyWithdrawal.Either.Value))
  }

  /**
   * The balance list is wrapped in ClientBalances inside bimap, so of receives the oneof already
   * chosen.
   */
  implicit val massageSeqClientBalanceMessages: Massge[Seq[ClientBalance], ResultClientBalancesMessage] = {
    (r: Result[Seq[ClientBalance]]) =>
      ResultClientBalancesMessage
        .of(r.bimap(_.toAppError, ClientBalances(_))
        .fold[ResultClientBalancesMessage.Either]
      (ResultClientBalancesMessage.Either.Problem, ResultClientBalancesMessage.Either.Value))
  }

  /**
   * Display messages are wrapped in a DisplayMessages list message before folding.
   */
  implicit val massageDisplayMessages: Massge[Seq[DisplayMessage], ResultDisplayMessages] = {
    (r: Result[Seq[DisplayMessage]]) => ResultDisplayMessages
      .of(r.bimap(_.toAppError, DisplayMessages(_))
      .fold[ResultDisplayMessages.Either]
    (ResultDisplayMessages.Either.Problem, ResultDisplayMessages.Either.Value))
  }

  /**
   * The detailed message is already an RPC type, so only the left side needs mapping.
   */
  implicit val massageDetailedDisplayMessage
    : Massge[RpcDetailedDisplayMessage, ResultDetailedDisplayMessage] = {
    (r: Result[RpcDetailedDisplayMessage]) => ResultDetailedDisplayMessage
      .of(r.leftMap(_.toAppError)
      .fold[ResultDetailedDisplayMessage.Either]
    (ResultDetailedDisplayMessage.Either.Problem, ResultDetailedDisplayMessage.Either.Value))
  }

  /**
   * The response type here is SeqPaywallCategoryResult, and categories are wrapped in
   * SeqPaywallCategory.
   */
  implicit val massageSeqPaywallCategory
  : Massge[Seq[PaywallCategory], SeqPaywallCategoryResult] = {
    (r: Result[Seq[PaywallCategory]]) => SeqPaywallCategoryResult
      .of(r.bimap(_.toAppError, SeqPaywallCategory(_))
      .fold[SeqPaywallCategoryResult.Either]
    (SeqPaywallCategoryResult.Either.Problem,SeqPaywallCategoryResult.Either.Value))
  }

  /**
   * Option payloads need a third outcome, so the remaining instances pattern-match by hand and
   * call the message's apply with one oneof case instead of folding.
   */
  implicit val massageProviderCharge: Massge[Option[Option[Long]], ResultProviderCharge] = ((r: Result[Option[Option[Long]]]) =>
    r match {
      case Left(p) => ResultProviderCharge(ResultProviderCharge.Either.Problem(p.toAppError))
      // Only the outer Option decides between Value and Empty.
      case Right(maybeCharge) => maybeCharge match {
        // The inner Option is kept whole. Right(Some(Some(5L))) gives
        // Value(OptionOptionLong(Some(5))), and Right(Some(None)) still gives a Value, holding
        // OptionOptionLong(None), not Empty.
        case Some(v) => ResultProviderCharge(ResultProviderCharge.Either.Value(
          ResultProviderCharge.OptionOptionLong(v)
        ))
        // Right(None) yields Empty, which differs from Problem: the call succeeded but had nothing
        // to return.
        case None => ResultProviderCharge(ResultProviderCharge.Either.Empty)
      }
    })

  /**
   * Same three-way split for avatar bytes.
   */
  implicit val massageAvatar: Massge[Option[Array[Byte]], ResultAvatar] = ((r: Result[Option[Array[Byte]]]) =>
    r match {
      case Left(p) => ResultAvatar(ResultAvatar.Either.Problem(p.toAppError))
      case Right(maybeAvatar) => maybeAvatar match {
        // copyFrom copies the array into an immutable ByteString, so later writes to v do not
        // alter the message.
        case Some(v) => ResultAvatar(ResultAvatar.Either.Value(
          ByteString.copyFrom(v)
        ))
        // No avatar present yields Empty rather than a Value with zero bytes.
        case None => ResultAvatar(ResultAvatar.Either.Empty)
      }
    })

  /**
   * Email lookup: Some(address) becomes Value with that string, None becomes Empty, and Left
   * becomes Problem.
   */
  implicit val massageGetEmail: Massge[Option[String], ResultGetEmail] = ((r: Result[Option[String]]) =>
    r match {
      case Left(p) => ResultGetEmail(ResultGetEmail.Either.Problem(p.toAppError))
      case Right(maybeEmail) => maybeEmail match {
        case Some(v) => ResultGetEmail(ResultGetEmail.Either.Value(v))
        case None => ResultGetEmail(ResultGetEmail.Either.Empty)
      }
    })

  /**
   * Same three-way mapping for the hashed attribute string; a missing attribute is reported as
   * Empty, not as an error.
   */
  implicit val massageGetHashedIdentityBearerAttribute: Massge[Option[String], ResultGetHashedIdentityBearerAttribute] = ((r: Result[Option[String]]) =>
    r match {
      case Left(p) => ResultGetHashedIdentityBearerAttribute(ResultGetHashedIdentityBearerAttribute.Either.Problem(p.toAppError))
      case Right(maybeAttribute) => maybeAttribute match {
        case Some(v) => ResultGetHashedIdentityBearerAttribute(ResultGetHashedIdentityBearerAttribute.Either.Value(v))
        case None => ResultGetHashedIdentityBearerAttribute(ResultGetHashedIdentityBearerAttribute.Either.Empty)
      }
    })

}
