package sss.openstar.balanceledger

import java.io.{DataInputStream, DataOutputStream}
import java.util

import sss.openstar.balanceledger.OracleBalanceLedger.OracleWithdrawEncumbrance
import sss.openstar.contract._
import sss.openstar.ledger._

/** Storage encoding of the encumbrances and decumbrances, and when an encumbrance lets a signer spend. */
private[openstar] object Encumbrances {

  def encToBytes(enc: Encumbrance): Array[Byte] = writeBytes { out =>
    enc match {
      case SingleIdentityEnc(id, minHeight) =>
        out.writeByte(1); out.writeUTF(id); out.writeLong(minHeight)
      case SaleOrReturnSecretEnc(returnTo, claimants, secretOpt, returnHeight) =>
        out.writeByte(2); out.writeUTF(returnTo)
        out.writeInt(claimants.size); claimants.foreach(out.writeUTF)
        out.writeBoolean(secretOpt.isDefined); secretOpt.foreach(out.bytes)
        out.writeLong(returnHeight)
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
        val secretOpt = if (in.readBoolean()) Some(in.bytes()) else None
        SaleOrReturnSecretEnc(returnTo, claimants, secretOpt, in.readLong())
      case 3 => OracleWithdrawEncumbrance(in.readUTF())
      case t => throw new IllegalArgumentException(s"Unknown encumbrance type $t")
    }
  }

  def writeDec(out: DataOutputStream, dec: Decumbrance): Unit = out.writeByte(dec match {
    case SingleIdentityDec => 1
    case SaleSecretDec => 2
    case SaleReturnDec => 3
    case other => throw new IllegalArgumentException(s"Unknown decumbrance $other")
  })

  def readDec(in: DataInputStream): Decumbrance = in.readByte() match {
    case 1 => SingleIdentityDec
    case 2 => SaleSecretDec
    case 3 => SaleReturnDec
    case t => throw new IllegalArgumentException(s"Unknown decumbrance type $t")
  }

  /** The identity that may spend the output and the height from which it may, for the wallet's lookup. */
  def spender(enc: Encumbrance): (Option[String], Long) = enc match {
    case SingleIdentityEnc(id, minHeight) => (Some(id), minHeight)
    case SaleOrReturnSecretEnc(returnTo, _, _, returnHeight) => (Some(returnTo), returnHeight)
    case _ => (None, Long.MaxValue)
  }

  /** The default decumbrance the owner's wallet uses to spend an output it found by spender(). */
  def ownerDec(enc: Encumbrance): Decumbrance = enc match {
    case _: SaleOrReturnSecretEnc => SaleReturnDec
    case _ => SingleIdentityDec
  }

  /** Whether `signer` (with the extra params of its signature group) may spend enc at `height`. */
  def satisfied(enc: Encumbrance, signer: String, extra: Seq[Array[Byte]], height: Long): Boolean = enc match {
    case SingleIdentityEnc(id, minHeight) => id == signer && height >= minHeight
    case SaleOrReturnSecretEnc(returnTo, claimants, secretOpt, returnHeight) =>
      if (height >= returnHeight) signer == returnTo
      else claimants.contains(signer) && secretOpt.forall(s => extra.headOption.exists { p =>
        util.Arrays.equals(s, p) || util.Arrays.equals(s, sha256(p))
      })
    case _ => false
  }
}
