/*
 * Funds the identity who with 1000 units of test currency at startup. DoNextHook builds a signed
 * test-currency transaction, and the resulting LedgerItem is piped back to this actor. The item is
 * then submitted with sendTx, and its internalCommit is piped back once committed. That
 * InternalTxResult, or a Status.Failure from either step, ends the hook with HookDone.
 */
package sss.openstar.startuphooks

import akka.actor.{ActorContext, ActorRef, Status}
import akka.actor.Actor.Receive
import akka.pattern.pipe
import sss.ancillary.Logging
import sss.openstar.MessageKeys
import sss.openstar.StartupHooks._
import sss.openstar.UniqueNodeIdentifier
import sss.openstar.account.NodeIdentity
import sss.openstar.account.Ops.MakeTxSigMaker
import sss.openstar.balanceledger.{TestBalanceLedger, TxOutput}
import sss.openstar.chains.TxWriterActor.InternalTxResult
import sss.openstar.contract.SingleIdentityEnc
import sss.openstar.ledger.{LedgerId, LedgerItem}
import sss.openstar.tools.SendTxSupport
import SendTxSupport.SendTx

class TestFund(val nextHook:NextHook, who: UniqueNodeIdentifier)
              (implicit sendTx: SendTx, nodeIdentity: NodeIdentity) extends Logging with NextHookImpl {

  def testFundReceive(self:ActorRef, context: ActorContext): Receive = {
    import context.dispatcher

    handleHookDone(self, context) orElse {
      case DoNextHook =>
        // The output is locked to who with a single-identity encumbrance. It is signed using this
        // node's identity.
        val out = TxOutput(1000, SingleIdentityEnc(who))
        TestBalanceLedger.createTestCurrencyTx(MakeTxSigMaker(nodeIdentity).txSigMaker, out, LedgerId(MessageKeys.TestBalanceLedger)) pipeTo self

      case ledgerItem: LedgerItem =>
        // The future completes only when the transaction is committed, so HookDone waits for the
        // commit.
        sendTx(ledgerItem).whenCommitted.map(_.internalCommit) pipeTo self

      case Status.Failure(e) =>
        log.warn(s"Failed to test fund.${e}")
        self ! HookDone

      case r: InternalTxResult =>
        log.warn(s"Test fund result.$r")
        self ! HookDone
    }
  }
}
