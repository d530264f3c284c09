package sss.openstar.controller

import sss.openstar.account.NodeIdentity
import sss.openstar.UniqueNodeIdentifier
import sss.openstar.contacts.ContactService
import sss.openstar.identityledger.{IdentityServiceQuery, _}
import sss.openstar.tools.SendTxSupport.SendTx
import sss.openstar.ui.rpc.{Result, success}

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

/**
  * This class handles the paywall charge logic for messaging and other activities
  *
  * @param potentialProviders A list of the systems known providers
  * @param identityServiceQuery Access to the network identities
  * @param contactService Access to the users contacts
  */
class ChargeHelper(potentialProviders: Set[String])
                  (implicit identityServiceQuery: IdentityServiceQuery, contactService: ContactService) {

  private def canBeProvider(potentialProvider: UniqueNodeIdentifier): Boolean ={
    potentialProviders.contains(potentialProvider)
  }

  def getProviderCharge(provider: UniqueNodeIdentifier):Option[Option[Long]] = {
    if(canBeProvider(provider)) {
      Some(identityServiceQuery.listAttributes(provider)
        .collectFirst{ case p: ProviderChargeAttribute => p.amount })
    } else None
  }

  def setProviderCharge(providerIdentity: NodeIdentity, amountOpt: Option[Long])
                       (implicit send: SendTx, ec: ExecutionContext): Future[Result[Option[Option[Long]]]] = {

    val providerChargeOpt = getProviderCharge(providerIdentity.id)
    if (providerChargeOpt.isDefined) {
      val currentCharge = providerChargeOpt.get

      import Utils._
      import providerIdentity.id
      val maybeTx: Option[IdentityLedgerTx] = amountOpt match {
        case Some(amount) =>
          if (currentCharge.isEmpty || currentCharge.get != amount) {
            Some(SetAttribute(id, ProviderChargeAttribute(amount)))
          } else None

        case None =>
          if (currentCharge.isDefined) Some(RemoveAttribute(id, SystemAttributeCategory.ProviderCharge))
          else None
      }

      maybeTx match {
        case Some(tx) =>
          simplySignedIdentityLedgerItem(providerIdentity, tx) flatMap { le =>
            send(le).whenCommitted.map(_.internalCommit).toResult(Some(amountOpt))
          }

        case None => Future.successful(success(Some(amountOpt)))
      }
    } else Future.successful(success(None))
  }

  def getTotalChargeFromTo(from:UniqueNodeIdentifier, to: UniqueNodeIdentifier): Try[Long] = {
    for {
      paywallCharge <- getPaywallChargeFromTo(from, to)
      providerCharge <- getIdentitiesProviderCharge(to)
    } yield paywallCharge + providerCharge
  }

  def getIdentitiesProviderCharge(identityToReach: UniqueNodeIdentifier): Try[Long] = {
    Try {
      //use the identity's own provider charge if it has one
      identityServiceQuery.listAttributes(identityToReach)
        .collectFirst { case a: ProviderChargeAttribute => a.amount } match {
        case Some(charge) => charge
        case None =>
          //if there is no explicit instruction for this contact, search the stores for
          //the lowest fee to reach that contact
          val allProviderCharges: Set[Long] = for {
            store <- identityServiceQuery.messageStores(identityToReach)
            providerCharges <- identityServiceQuery.listAttributes(store)
              .collect { case ProviderChargeAttribute(charge) => charge }
          } yield providerCharges

          if (allProviderCharges.isEmpty) 0L else allProviderCharges.min
      }
    }
  }

  def getDefaultPaywallCharge(identity: String): Long = identityServiceQuery.getCurrentCharge(identity)

  def getPaywallChargeFromTo(from: UniqueNodeIdentifier, to: UniqueNodeIdentifier): Try[Long] = {
    Try {

      contactService.findUser(from) match {
        case None =>
          //not a user, must be a NodeIdentity, so take the default
          identityServiceQuery.getCurrentCharge(to)

        case Some(fromUser) =>
          //do I have a category for this contact?
          fromUser.getCategoryDetails(to) match {
            case None =>
              //No, so just take the default
              identityServiceQuery.getCurrentCharge(to)
            case Some(details) =>
              //Yes, we have a special charge for that category from me, get it
              identityServiceQuery.getCurrentCharge(to, details.contactCategoryForName)
          }
      }

    }
  }

}
