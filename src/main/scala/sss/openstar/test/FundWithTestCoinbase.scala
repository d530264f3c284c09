/*
 * Actor that funds an identity on a test ledger: at construction it submits a ledger item through
 * the implicit sendTx, pipes the eventual internal commit result back to itself, then reports to
 * its parent and stops.
 */
package sss.openstar.test

import akka.actor.{Actor, ActorLogging, Status}
import akka.pattern.pipe
import sss.openstar.balanceledger.TxOutput
import sss.openstar.chains.TxWriterActor
import sss.openstar.contract.SingleIdentityEnc
import sss.openstar.ledger.{LedgerId, LedgerItem}
import sss.openstar.tools.SendTxSupport.SendTx

class FundWithTestCoinbase(
                            newId: String,
                            amount: Long, testLedgerId: LedgerId)(implicit sendTx: SendTx
                          )
  extends Actor with ActorLogging {

  import context.dispatcher

  private def createCoinBaseForTestLedger(newIdentity: String, ledgerId: LedgerId)
  : LedgerItem = {
    TxOutput(amount, SingleIdentityEnc(newIdentity))
    throw new IllegalStateException("CANT CALL this without updating to include a node id to pay toll")
  }

  val item = createCoinBaseForTestLedger(newId, testLedgerId)
  // pipeTo turns a failed future into Status.Failure, which is handled below.
  sendTx(item)
    .whenAvailableLocally.map(_.commitTxResult.internalCommit) pipeTo self

  override def receive: Receive = {

    // Only a commit tells the parent Funded with the id and amount.
    case TxWriterActor.InternalCommit(msgId, height, index) =>
      context.parent  ! MultiIdentityTestTransactionSenderInternalClaim.Funded(newId, amount)
      context stop self

    case nack @TxWriterActor.InternalNack(ref, msg) =>
      log.info(s"${nack}Fund Nack ${msg.msg}")
      context.stop(self)

    // Acks and temporary nacks are ignored, so the actor keeps waiting for a final outcome.
    case s @ TxWriterActor.InternalAck(msgId, idx) =>

    case s @TxWriterActor.InternalTempNack(ref, msg, _) =>

    case Status.Failure(e) =>
      log.warning(s"Failed ${e.toString}")
      context.stop(self)

  }
}
