/*
 * Binary form of the three system ledger txs: a leading type byte of 1, 2 or 3, then the fields of
 * that type, then height and update id. fromBytes reads the type byte and extracts the fields in
 * the same order that toBytes wrote them.
 */
package sss.openstar.systemledger

import sss.ancillary.Serialize._
import sss.openstar.hash.Digest32

sealed trait SystemLedgerTx {
  val height: Long
  val uniqueUpdateId: String

  def toBytes: Array[Byte] = (this match {
    case UpdateNotification(_, threshold, _, url, checksum) =>
      ByteSerializer(1) ++ LongSerializer(threshold) ++ StringSerializer(url) ++ ByteArraySerializer(checksum.bytes)
    case _: PreparedToUpdate => ByteSerializer(2)
    case _: CancelUpdate => ByteSerializer(3)
  }) ++ LongSerializer(height) ++ StringSerializer(uniqueUpdateId).toBytes
}

object SystemLedgerTx {
  def fromBytes(bytes: Array[Byte]): SystemLedgerTx = bytes.head match {
    case 1 =>
      val (threshold, url, checksum, height, id) = bytes.tail.extract(
        LongDeSerialize, StringDeSerialize, ByteArrayDeSerialize(Digest32), LongDeSerialize, StringDeSerialize)
      // The extract order differs from the constructor order, so the fields are reordered here.
      UpdateNotification(height, threshold, id, url, checksum)
    case 2 => PreparedToUpdate.tupled(bytes.tail.extract(LongDeSerialize, StringDeSerialize))
    case 3 => CancelUpdate.tupled(bytes.tail.extract(LongDeSerialize, StringDeSerialize))
    // Empty input throws at head before reaching this case.
    case other => throw new IllegalArgumentException(s"Unknown system ledger tx type $other")
  }
}

/** Proposes an update: download, check the checksum, and switch at thresholdBlockHeight. */
case class UpdateNotification(height: Long, thresholdBlockHeight: Long, uniqueUpdateId: String, downloadUrl: String, checksum: Digest32)
  extends SystemLedgerTx
/** The signer is ready for the update. */
case class PreparedToUpdate(height: Long, uniqueUpdateId: String) extends SystemLedgerTx
/** The signer withdraws its readiness. */
case class CancelUpdate(height: Long, uniqueUpdateId: String) extends SystemLedgerTx
