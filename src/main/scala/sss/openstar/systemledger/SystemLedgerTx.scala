package sss.openstar.systemledger

import sss.openstar.hash.Digest32
import sss.openstar.ledger._

sealed trait SystemLedgerTx {
  val height: Long
  val uniqueUpdateId: String

  def toBytes: Array[Byte] = writeBytes { out =>
    this match {
      case UpdateNotification(_, threshold, _, url, checksum) =>
        out.writeByte(1); out.writeLong(threshold); out.writeUTF(url); out.bytes(checksum.bytes)
      case _: PreparedToUpdate => out.writeByte(2)
      case _: CancelUpdate => out.writeByte(3)
    }
    out.writeLong(height); out.writeUTF(uniqueUpdateId)
  }
}

object SystemLedgerTx {
  def fromBytes(bytes: Array[Byte]): SystemLedgerTx = readBytes(bytes) { in =>
    in.readByte() match {
      case 1 =>
        val (threshold, url, checksum) = (in.readLong(), in.readUTF(), Digest32(in.bytes()))
        UpdateNotification(in.readLong(), threshold, in.readUTF(), url, checksum)
      case 2 => PreparedToUpdate(in.readLong(), in.readUTF())
      case 3 => CancelUpdate(in.readLong(), in.readUTF())
      case other => throw new IllegalArgumentException(s"Unknown system ledger tx type $other")
    }
  }
}

/** Proposes an update: download, check the checksum, and switch at thresholdBlockHeight. */
case class UpdateNotification(height: Long, thresholdBlockHeight: Long, uniqueUpdateId: String, downloadUrl: String, checksum: Digest32)
  extends SystemLedgerTx
/** The signer is ready for the update. */
case class PreparedToUpdate(height: Long, uniqueUpdateId: String) extends SystemLedgerTx
/** The signer withdraws its readiness. */
case class CancelUpdate(height: Long, uniqueUpdateId: String) extends SystemLedgerTx
