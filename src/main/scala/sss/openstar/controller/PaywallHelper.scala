/*
 * Builds, signs and submits identity-ledger SetPaywall transactions for a node, and reads back its
 * paywall categories. Setting and deleting share one path: a signed ledger item is sent, awaited
 * until committed and turned into a ResultOk, and any failure is logged and turned into a problem
 * result. Deletion is a SetPaywall with no amount.
 */
package sss.openstar.controller

import sss.openstar.UniqueNodeIdentifier
import sss.openstar.account.NodeIdentity
import sss.openstar.identityledger.IdentityServiceQuery
import sss.openstar.tools.SendTxSupport.SendTx
import sss.openstar.ui.rpc.{PaywallCategory, ResultOk}
import ProviderHelper.log

import scala.concurrent.{ExecutionContext, Future}

object PaywallHelper  {

  def setPaywallCategory(user: NodeIdentity, paywallCategory: PaywallCategory)
                        (implicit identityServiceQuery: IdentityServiceQuery,
                         sendTx: SendTx, ec: ExecutionContext): Future[ResultOk] = {

    // Some(amount) carries the price, and the Future completes only once the transaction has
    // committed.
    Utils.simplySignedIdentityLedgerItem(user,
      sss.openstar.identityledger.SetPaywall(user.id, paywallCategory.category, Some(paywallCategory.amount)))
      .flatMap(le => sendTx(le)
        .whenCommitted
        .map(_.internalCommit)
        .toOkResult)
      .recover {
        // Catches failures from signing as well as from sending or committing, so callers get a
        // problem result rather than a failed Future.
        case e: Throwable =>
          log.error("Failed to create PaywallCategory tx", e)
          sss.openstar.ui.rpc.problem("Internal error - failed to create tx, see logs")
      }
  }

  def deletePaywallCategory(user: NodeIdentity, paywallCategory: String)
                        (implicit identityServiceQuery: IdentityServiceQuery,
                         sendTx: SendTx, ec: ExecutionContext): Future[ResultOk] = {

    // A None amount is what marks the category for removal.
    Utils.simplySignedIdentityLedgerItem(user,
      sss.openstar.identityledger.SetPaywall(user.id, paywallCategory, None))
      .flatMap(le => sendTx(le)
        .whenCommitted
        .map(_.internalCommit)
        .toOkResult)
      .recover {
        case e: Throwable =>
          log.error("Failed to create PaywallCategory tx", e)
          sss.openstar.ui.rpc.problem("Internal error - failed to create tx, see logs")
      }
  }

  def getPaywallCategories(uniqueNodeIdentifier: UniqueNodeIdentifier)
                          (implicit identityService: IdentityServiceQuery): Seq[PaywallCategory] = {
    identityService
      .paywalls(uniqueNodeIdentifier)
      .map(pw => PaywallCategory(pw.category, pw.amount.get))
  }
}
