/*
 * A test ledger that decodes counter txs and keeps one row per ledger id holding a success count
 * and a failure count. FailOnTheseNodes is refused on the listed nodes and counts a success
 * elsewhere, while IncrementFailure counts a failure. A tx is encoded as its id bytes, a type
 * byte, then the node names for FailOnTheseNodes. The counter update runs inside the caller's
 * FutureTx, so it commits or rolls back with the rest of that transaction.
 */
package sss.openstar.counterledger

import sss.ancillary.Serialize._
import sss.db._
import sss.openstar.{BusEvent, UniqueNodeIdentifier}
import sss.openstar.ledger.Ledger.refuse
import sss.openstar.ledger._

import scala.util.Try

/** Txs for a chaos-test ledger that counts what it applies. */
sealed trait CounterLedgerTx {
  /**
   * Every instance gets a fresh id when it is built, including when fromBytes rebuilds it. That is
   * why fromBytes returns the stored id alongside the tx.
   */
  val txId: TxId = newTxId()
}
case class IncrementFailure() extends CounterLedgerTx
/** Refused on the listed nodes, counted as a success elsewhere. */
case class FailOnTheseNodes(nodes: Seq[String]) extends CounterLedgerTx

object CounterLedgerTx {
  implicit class CounterLedgerTxToBytes(val tx: CounterLedgerTx) extends AnyVal {
    def toBytes: Array[Byte] = ByteArraySerializer(tx.txId) ++ (tx match {
      case IncrementFailure() => ByteSerializer(1)
      case FailOnTheseNodes(nodes) => ByteSerializer(2) ++ SequenceSerializer(nodes.map(StringSerializer))
    }).toBytes
  }
  def fromBytes(bytes: Array[Byte]): (TxId, CounterLedgerTx) = {
    val (id, rest) = ByteArrayDeSerialize.extract(bytes)
    // Any type byte other than 1 is read as FailOnTheseNodes. Empty bytes after the id make head
    // throw, which apply turns into a refusal.
    id -> (rest.head match {
      case 1 => IncrementFailure()
      case _ => FailOnTheseNodes(rest.tail.extract(SequenceDeSerialize(_.extract(StringDeSerialize))))
    })
  }
}

class CounterLedger(ledgerId: LedgerId, nodeId: UniqueNodeIdentifier)(implicit db: Db) extends Ledger {

  private val counters = db.table("counter_ledger")

  private def counter(col: String): FutureTx[Long] =
    counters.find(where("ledger_id" -> ledgerId.id)).map(_.fold(0L)(_.long(col)))

  def successCounter: FutureTx[Long] = counter("success")
  def failureCounter: FutureTx[Long] = counter("failure")

  override def apply(item: LedgerItem, blockHeight: Long): FutureTx[Seq[BusEvent]] = FutureTx.unit {
    // The item bytes hold a signed entry, and only its inner tx bytes are decoded. Any decoding
    // failure becomes a refusal.
    val tx = Try(CounterLedgerTx.fromBytes(item.txEntryBytes.toSignedTxEntry.txEntryBytes)._2)
      .getOrElse(refuse("Unreadable counter tx"))
    tx match {
      case FailOnTheseNodes(nodes) if nodes.contains(nodeId) => refuse(s"Told to fail on $nodeId")
      case FailOnTheseNodes(_) => "success"
      case IncrementFailure() => "failure"
    }
  } flatMap { col =>
    counters.find(where("ledger_id" -> ledgerId.id)).flatMap {
      // The first apply for a ledger id creates the row. The later col -> 1L replaces the zero
      // given for that column earlier in the Map, so the chosen column starts at 1 and the other
      // at 0. Later applies add one to the chosen column.
      case None => counters.insert(Map("ledger_id" -> ledgerId.id, "success" -> 0L, "failure" -> 0L, col -> 1L))
      case Some(r) => counters.update(Map(col -> (r.long(col) + 1)), where("ledger_id" -> ledgerId.id))
    }
  } map (_ => Seq.empty)
}
