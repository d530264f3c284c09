package sss.openstar.controller

import sss.openstar.UniqueNodeIdentifier
import sss.openstar.identityledger.IdentityServiceQuery
import sss.openstar.ui.rpc.{ApiToken, Result, ok, problem}
import sss.openstar.wallet.UnlockedWallet
import sss.openstar.Currency

import scala.util.{Failure, Success}

/**
  * This class handles logic for charges between APIs as opposed to UI's
  *
  * @param hostWallet the wallet associated with the ledger of costs
  * @param identityServiceQuery access to the network identities
  * @tparam C currency settlements are made in
  */
class ApiHostHelper[C <: Currency](hostWallet: UnlockedWallet[C])
                                 (implicit identityServiceQuery: IdentityServiceQuery) {

  private def isProxyAuthorized(proxyName: UniqueNodeIdentifier): Boolean = {
    true
  }

  /**
    * @return Outer Option None means the client could not be identified
    * @return inner Option None means the client does not pay, Some[Long] is the cost per call
    */
  private def amountForServiceCall(proxyName: UniqueNodeIdentifier, clientName:UniqueNodeIdentifier): Option[Option[Long]] =
    Some(Some(1L))

  private def debitByProxy(from:ApiToken, to:ApiToken): Result[Boolean] = {

    if(!isProxyAuthorized(to.name)) {
      return problem(s"Proxy ${to.name} not authorized")
    }
    val serviceSecretGood = IdentityAttributes.validateSecret(to.name, to.secret)
    val clientSecretGood = IdentityAttributes.validateSecret(from.name, from.secret)
    if (!(serviceSecretGood && clientSecretGood)) {
      return problem(s"Secret for ${to.name} or ${from.name} is invalid")
    }

    amountForServiceCall(to.name, from.name) match {
      case None => problem(s"Client not ${from.name} not authorized")
      case Some(None) => ok
      case Some(Some(amount)) =>
        hostWallet.transferBetweenClients(amount, from.name, to.name) match {
          case Failure(e) => problem(e)
          case Success(_) => ok
        }
    }
  }

  /**
    * Charge the client for their use of the proxy api
    * @param proxy The Api Proxy to be paid
    * @param client The Client Id that has used the service
    * @return Not an Error if the client could be successfully charged
    */
  def charge(proxy:ApiToken, client:ApiToken): Result[Boolean] = {
    debitByProxy(client, proxy)
  }

  /**
    * Proxy has determined that the request cannot be honoured, the client should be refunded
    * @param proxy The Api Proxy that has returned the service
    * @param client The Client Id that will be refunded
    * @return Not an Error if the client could be successfully refunded
    */
  def refund(proxy:ApiToken, client:ApiToken): Result[Boolean]  = {
    debitByProxy(proxy, client)
  }

}
