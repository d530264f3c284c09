/*
 * Reads provider registrations from the identity ledger and submits signed ledger items that link
 * a user to a message-store provider or unlink one. Listing pages through identities that carry a
 * ProviderCharge attribute. Per-user lookup starts from the user's message stores and attaches
 * each store's charge. Add and remove sign the item through Utils, send it with the implicit
 * SendTx, and map the outcome with toOkResult from the package object. A failure while building or
 * sending the item becomes a problem result instead of a failed Future.
 */
package sss.openstar.controller

import sss.ancillary.{FailWithException, Logging}
import sss.openstar.UniqueNodeIdentifier
import sss.openstar.account.NodeIdentity
import sss.openstar.identityledger.{AddMessageStore, IdentityService, IdentityServiceQuery, ProviderChargeAttribute, RemoveMessageStore, SystemAttributeCategory}
import sss.openstar.tools.SendTxSupport.SendTx
import sss.openstar.ui.rpc.{ResultOk, problem}

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

object ProviderHelper extends Logging {

  case class RegisteredProvider(name: UniqueNodeIdentifier, amount: Long)

  /**
   * startIndex and pageSize go straight to the ledger query. An attribute that is not a
   * ProviderChargeAttribute throws inside the Try, so the whole page becomes a Failure.
   */
  def listRegisteredProviders(startIndex: Long, pageSize: Int)(implicit identityService: IdentityService): Try[Seq[RegisteredProvider]] = {

    Try {

      identityService.listByAttribute(SystemAttributeCategory.ProviderCharge, startIndex, pageSize).map{ attribute =>
        attribute.attr match {
          case ProviderChargeAttribute(amount) => RegisteredProvider(attribute.identity, amount)
          case _ =>
            FailWithException.fail(s"Programming fail $attribute should never be here")
        }
      }

    }
  }

  def getProviders(identity: UniqueNodeIdentifier)(implicit identityService: IdentityService): Set[RegisteredProvider] = {

    identityService.messageStores(identity) map { storeProvider =>
      // Only the first ProviderCharge attribute of each store is used.
      val attributeForProviderAmount = identityService.listAttributes(storeProvider).find(_.category == SystemAttributeCategory.ProviderCharge)
      (storeProvider, attributeForProviderAmount)
    } collect {
      // A store without a ProviderCharge attribute yields None here and is dropped, so it does not
      // appear in the result.
      case (storeProvider, Some(ProviderChargeAttribute(existingProviderAmount))) =>
        RegisteredProvider(storeProvider, existingProviderAmount)
    }
  }

  def removeProvider(provider: UniqueNodeIdentifier, user: NodeIdentity)(
    implicit identityServiceQuery: IdentityServiceQuery,sendTx: SendTx, ec: ExecutionContext): Future[ResultOk] = {

    Utils.simplySignedIdentityLedgerItem(user, RemoveMessageStore(user.id, provider)).flatMap { le =>
      // This Future completes only after the commit, unlike addProvider.
      sendTx(le).whenCommitted.map(_.internalCommit).toOkResult
    }

  } recover {
    case e =>
      log.error("Failed to create RemoveMessageStore tx", e)
      problem("Internal error - failed to create tx, see logs")
  }

  // Completes once the tx is available locally rather than waiting for the commit.
  def addProvider(provider: UniqueNodeIdentifier, user: NodeIdentity)(
    implicit sendTx: SendTx, ec: ExecutionContext): Future[ResultOk] = {

    Utils.simplySignedIdentityLedgerItem(user, AddMessageStore(user.id, provider)).flatMap { le =>
      sendTx(le).whenAvailableLocally.map(_.commitTxResult.internalCommit).toOkResult
    }
  } andThen {
    // This matches both Success and Failure, so every outcome is logged before recover runs.
    case t =>
    log.info("Added provider {} !!!", t)
  } recover {
    case e =>
      log.error("Failed to create AddMessageStore tx", e)
      problem("Internal error - failed to create tx, see logs")
  }

}
