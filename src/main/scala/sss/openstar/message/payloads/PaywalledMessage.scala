/*
 * Wraps a message payload with an optional sender and an optional transaction index, as a
 * composite that rejects updates.
 */
package sss.openstar.message.payloads

import sss.openstar.UniqueNodeIdentifier
import sss.openstar.balanceledger.TxIndex
import sss.openstar.message.{MessageComposite, MessagePayload, MessageUpdater}

case class PaywalledMessage(from: Option[UniqueNodeIdentifier], txIndex: Option[TxIndex], messagePayload: MessagePayload ) extends MessageComposite {
  /**
   * Throws on every updater passed in.
   */
  override def apply[C >: MessageComposite](m: MessageUpdater): C =
    throw new Exception("Can't apply anything to PaywalledMessage")

}
