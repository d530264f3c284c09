/*
 * Serves GET debit. It first checks that the target identity is known to the identity service,
 * then pays from the host wallet and blocks until the result arrives. Only a commit counts as
 * success. Any other result, or a failure, is answered as failed text.
 */
package sss.openstar.console

import org.scalatra.ScalatraServlet
import sss.ancillary.FutureOps.AwaitResult
import sss.ancillary.Logging
import sss.openstar.Currency
import sss.openstar.chains.TxWriterActor.{InternalCommit, InternalTxResult}
import sss.openstar.identityledger.IdentityServiceQuery
import sss.openstar.wallet.UnlockedWallet
import sss.openstar.wallet.Wallet.Payment

import scala.concurrent.Future
import scala.util.{Failure, Success, Try}

/**
 * Pays coins from this node's wallet to a claimed identity over HTTP: `GET debit?to=<identity>&amount=<n>`
 * answers `ok ...` once the payment is committed, else `failed: <reason>`.
 */
class ClaimServlet(hostWallet: UnlockedWallet[Currency], identityService: IdentityServiceQuery)
  extends ScalatraServlet with Logging {

  get("/debit") {
    contentType = "text/plain"
    (params.get("to"), params.get("amount").flatMap(_.toLongOption)) match {
      case (Some(to), Some(amount)) =>
        Try(debit(to, amount).await()) match {
          case Success(_: InternalCommit) => s"ok $amount paid to $to"
          case Success(other) => s"failed: $other"
          case Failure(e) =>
            log.info(s"Debit of $amount to $to failed: ${e.getMessage}")
            s"failed: ${e.getMessage}"
        }
      case _ => halt(400, "Needs to=<identity> and amount=<number>")
    }
  }

  private def debit(to: String, amount: Long): Future[InternalTxResult] =
    // An unknown identity gives a failed future without paying, and it is reported through the
    // Failure branch of the route.
    if (identityService.accountOpt(to).isEmpty) Future.failed(new IllegalArgumentException(s"$to is not a claimed identity"))
    else hostWallet.payAsync(Payment(to, amount, Int.MaxValue))
}
