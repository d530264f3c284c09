/*
 * Converts encumbrances and decumbrances to and from a leading type byte plus serialized fields.
 * It also derives, from an encumbrance, the owner and starting height stored with each unspent
 * output, so that balance queries can filter on them.
 */
package sss.openstar.balanceledger

import sss.ancillary.Serialize._
import sss.openstar.balanceledger.OracleBalanceLedger.OracleWithdrawEncumbrance
import sss.openstar.contract._

/** Storage encoding of the encumbrances and decumbrances, and who may spend an output from when. */
private[balanceledger] object Encumbrances {

  def encToBytes(enc: Encumbrance): Array[Byte] = (enc match {
    case SingleIdentityEnc(id, minHeight) =>
      // Tag 1. encFromBytes reads the fields in this same order, so the two must change together.
      ByteSerializer(1) ++ StringSerializer(id) ++ LongSerializer(minHeight)
    case e: SaleOrReturnSecretEnc =>
      ByteSerializer(2) ++ StringSerializer(e.returnTo) ++
        SequenceSerializer(e.claimants.map(StringSerializer)) ++
        LongSerializer(e.returnBlockHeight) ++
        OptionSerializer(e.hashOfSecretOpt)(ByteArraySerializer)
    case OracleWithdrawEncumbrance(exit) =>
      ByteSerializer(3) ++ StringSerializer(exit)
    case other => throw new IllegalArgumentException(s"Unknown encumbrance $other")
  }).toBytes

  /**
   * An empty array throws from head, and an unknown tag throws IllegalArgumentException.
   */
  def encFromBytes(bytes: Array[Byte]): Encumbrance = bytes.head match {
    case 1 => SingleIdentityEnc.tupled(bytes.tail.extract(StringDeSerialize, LongDeSerialize))
    case 2 =>
      val (returnTo, claimants, returnHeight, hashOfSecretOpt) = bytes.tail.extract(StringDeSerialize,
        SequenceDeSerialize(_.extract(StringDeSerialize)), LongDeSerialize, OptionDeSerialize(ByteArrayDeSerialize))
      new SaleOrReturnSecretEnc(returnTo, claimants, returnHeight, hashOfSecretOpt)
    case 3 => OracleWithdrawEncumbrance(bytes.tail.extract(StringDeSerialize))
    case t => throw new IllegalArgumentException(s"Unknown encumbrance type $t")
  }

  def writeDec(dec: Decumbrance): ToBytes = ByteSerializer(dec match {
    case SingleIdentityDec => 1
    case SaleSecretDec => 2
    case other => throw new IllegalArgumentException(s"Unknown decumbrance $other")
  })

  def readDec(b: Byte): Decumbrance = b match {
    case 1 => SingleIdentityDec
    case 2 => SaleSecretDec
    case t => throw new IllegalArgumentException(s"Unknown decumbrance type $t")
  }

  /** The identity whose wallet can spend the output (with SingleIdentityDec), and from which height. */
  def spender(enc: Encumbrance): (Option[String], Long) = enc match {
    case SingleIdentityEnc(id, minHeight) => (Some(id), minHeight)
    // A sale-or-return output counts for returnTo only from returnBlockHeight: with 500, it shows
    // in balance(returnTo, 500) but not at 499.
    case e: SaleOrReturnSecretEnc => (Some(e.returnTo), e.returnBlockHeight)
    // Any other encumbrance, oracle withdrawals included, gets no owner and Long.MaxValue, so the
    // spendable_from <= height filter never selects it.
    case _ => (None, Long.MaxValue)
  }
}
