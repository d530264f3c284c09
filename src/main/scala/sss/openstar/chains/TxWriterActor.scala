package sss.openstar.chains

import sss.openstar.ledger.TxId

/** The results of writing a tx to a chain; `ref` is the id of the (first) tx sent. */
object TxWriterActor {

  case class TxMessage(code: String, msg: String)

  sealed trait InternalTxResult {
    val ref: TxId
  }
  /** Accepted, not yet final. */
  case class InternalAck(ref: TxId, idx: Int) extends InternalTxResult
  /** Final: in the block at `height`, position `index`. */
  case class InternalCommit(ref: TxId, height: Long, index: Int) extends InternalTxResult
  /** Refused for good, with the ledger's reason. */
  case class InternalNack(ref: TxId, txMsg: TxMessage) extends InternalTxResult
  /** Not accepted now (busy or not ready) at chain height `height`; send again later. */
  case class InternalTempNack(ref: TxId, txMsg: TxMessage, height: Long) extends InternalTxResult
}
