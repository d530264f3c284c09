package sss.openstar.balanceledger

import java.io.{DataInputStream, DataOutputStream}

import sss.openstar.balanceledger.OracleBalanceLedger.OracleWithdrawEncumbrance
import sss.openstar.contract._
import sss.openstar.ledger._

/** Storage encoding of the encumbrances and decumbrances, and who may spend an output from when. */
private[balanceledger] object Encumbrances {

  def encToBytes(enc: Encumbrance): Array[Byte] = writeBytes { out =>
    enc match {
      case SingleIdentityEnc(id, minHeight) =>
        out.writeByte(1); out.writeUTF(id); out.writeLong(minHeight)
      case e: SaleOrReturnSecretEnc =>
        out.writeByte(2); out.writeUTF(e.returnTo)
        out.writeInt(e.claimants.size); e.claimants.foreach(out.writeUTF)
        out.writeLong(e.returnBlockHeight)
        out.writeBoolean(e.hashOfSecretOpt.isDefined); e.hashOfSecretOpt.foreach(out.bytes)
      case OracleWithdrawEncumbrance(exit) =>
        out.writeByte(3); out.writeUTF(exit)
      case other => throw new IllegalArgumentException(s"Unknown encumbrance $other")
    }
  }

  def encFromBytes(bytes: Array[Byte]): Encumbrance = readBytes(bytes) { in =>
    in.readByte() match {
      case 1 => SingleIdentityEnc(in.readUTF(), in.readLong())
      case 2 =>
        val returnTo = in.readUTF()
        val claimants = (0 until in.readInt()).map(_ => in.readUTF())
        val returnHeight = in.readLong()
        new SaleOrReturnSecretEnc(returnTo, claimants, returnHeight, if (in.readBoolean()) Some(in.bytes()) else None)
      case 3 => OracleWithdrawEncumbrance(in.readUTF())
      case t => throw new IllegalArgumentException(s"Unknown encumbrance type $t")
    }
  }

  def writeDec(out: DataOutputStream, dec: Decumbrance): Unit = out.writeByte(dec match {
    case SingleIdentityDec => 1
    case SaleSecretDec => 2
    case other => throw new IllegalArgumentException(s"Unknown decumbrance $other")
  })

  def readDec(in: DataInputStream): Decumbrance = in.readByte() match {
    case 1 => SingleIdentityDec
    case 2 => SaleSecretDec
    case t => throw new IllegalArgumentException(s"Unknown decumbrance type $t")
  }

  /** The identity whose wallet can spend the output (with SingleIdentityDec), and from which height. */
  def spender(enc: Encumbrance): (Option[String], Long) = enc match {
    case SingleIdentityEnc(id, minHeight) => (Some(id), minHeight)
    case e: SaleOrReturnSecretEnc => (Some(e.returnTo), e.returnBlockHeight)
    case _ => (None, Long.MaxValue)
  }
}
