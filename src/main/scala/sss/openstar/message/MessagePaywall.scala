/*
 * Builds, for each unlocked wallet, a redeemer that claims a paywall charge. It finds the sender's
 * unspent output at the given index and checks that it is locked with a sale-or-return secret
 * naming the wallet's owner. It then signs a tx moving the whole amount into that wallet. Every
 * failed check comes back as a Failure of the returned Try.
 */
package sss.openstar.message

import sss.ancillary.FailWithException
import sss.openstar.{Currency, UniqueNodeIdentifier}
import sss.openstar.balanceledger._
import sss.openstar.contract.{SaleOrReturnSecretEnc, SaleSecretDec}
import sss.openstar.ledger.{LedgerItem, Signatures}
import sss.openstar.wallet.UnlockedWallet

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

object MessagePaywall {

  /** Makes the redeemer of a user's paywall charges. */
  trait MessagePaywallGenerator[C <: Currency] {
    def apply(wallet: UnlockedWallet[C]): PaywallChargeRedeemer
  }

  /**
    * The redeemer claims the output a sender locked to the user at the paywall index (found among
    * the sender's unspent outputs of the ledger) into the user's wallet.
    */
  def apply[C <: Currency](ledger: BalanceLedgerQuery[C])(implicit ec: ExecutionContext): MessagePaywallGenerator[C] =
    wallet => new PaywallChargeRedeemer {
      private val nodeIdentity = wallet.nodeIdentity

      // No index means nothing to redeem, giving Success(None). require and FailWithException
      // throw inside Try, so their failures come back as Failure rather than escaping.
      override def apply(from: Option[UniqueNodeIdentifier], who: UniqueNodeIdentifier)(index: Option[TxIndex]): Try[Option[Future[LedgerItem]]] = Try {
        index.map { i =>
          require(who == nodeIdentity.id, s"$who cannot redeem for ${nodeIdentity.id}")
          val sender = from.getOrElse(FailWithException.fail(s"Paywall charge $i has no sender"))
          // The backquoted i matches only the unspent pair whose index equals the requested one.
          val out = ledger.unspent(sender, Long.MaxValue).collectFirst { case (`i`, o) => o }
            .getOrElse(FailWithException.fail(s"No unspent paywall charge at $i from $sender"))
          out.encumbrance match {
            case e: SaleOrReturnSecretEnc if e.claimants.contains(who) =>
            case other => FailWithException.fail(s"Paywall charge $i is not claimable by $who: $other")
          }
          // Has one input and one output of the same amount, so the whole charge goes to the
          // wallet with no change left over.
          val tx = StandardTx(Seq(TxInput(i, out.amount, SaleSecretDec)), Seq(TxOutput(out.amount, wallet.w.encumberToIdentity())))
          Signatures.signedItem(ledger.ledgerId, tx.txId, Signatures.txSigMaker(nodeIdentity), tx.toBytes)
        }
      }
    }
}
