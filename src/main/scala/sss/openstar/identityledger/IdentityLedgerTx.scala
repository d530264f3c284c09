/*
 * Defines the identity ledger's txs and their byte format. toBytes writes a type byte from 1 to 6
 * followed by the fields, and fromBytes reads that byte to pick which fields to extract from the
 * rest. Claim0 needs the vouching owner's signature, and every ChangesIdentity tx needs the
 * signature of the identity it edits; IdentityLedger checks both through signer.
 */
package sss.openstar.identityledger

import scorex.crypto.signatures.PublicKey
import sss.ancillary.Serialize._
import sss.openstar.account.NodeIdTag
import sss.openstar.account.SignerFactory.SignerDescriptor
import sss.openstar.account.impl.EncryptedKeyFileAccountSignerCreator
import sss.openstar.crypto.keypairs.Curve25519AccountKeys

sealed trait IdentityLedgerTx {
  /** The identity whose signature the tx needs. */
  def signer: String

  /**
   * A new tx type needs a case here and one in fromBytes with the same number and field order, or
   * its entries decode as the wrong fields.
   */
  def toBytes: Array[Byte] = (this match {
    // The descriptor is written as one nested byte array holding key type, level, signer type and
    // interaction, and fromBytes unpacks it separately.
    case Claim0(ident, newIdentity, publicKey, SignerDescriptor(keyType, level, signerType, interaction), tag, keyId) =>
      ByteSerializer(1) ++ StringSerializer(ident) ++ StringSerializer(newIdentity) ++ ByteArraySerializer(publicKey) ++
        ByteArraySerializer((StringSerializer(keyType) ++ IntSerializer(level) ++
          StringSerializer(signerType) ++ StringSerializer(interaction)).toBytes) ++
        StringSerializer(tag) ++ OptionSerializer(keyId)(ByteArraySerializer)
    case SetAttribute(identity, attribute) =>
      ByteSerializer(2) ++ StringSerializer(identity) ++ ByteArraySerializer(attribute.toBytes)
    case RemoveAttribute(identity, category) =>
      // The category is stored as its enumeration id, cut down to one byte.
      ByteSerializer(3) ++ StringSerializer(identity) ++ ByteSerializer(category.id.toByte)
    case SetPaywall(identity, category, amount) =>
      ByteSerializer(4) ++ StringSerializer(identity) ++ StringSerializer(category) ++ OptionSerializer(amount)(LongSerializer)
    case AddMessageStore(identity, provider) =>
      ByteSerializer(5) ++ StringSerializer(identity) ++ StringSerializer(provider)
    case RemoveMessageStore(identity, provider) =>
      ByteSerializer(6) ++ StringSerializer(identity) ++ StringSerializer(provider)
  }).toBytes
}

object IdentityLedgerTx {
  /**
   * bytes.head throws on an empty array, and any first byte outside 1 to 6 raises
   * IllegalArgumentException.
   */
  def fromBytes(bytes: Array[Byte]): IdentityLedgerTx = bytes.head match {
    // The six fields come out in the order toBytes wrote them and are passed by position to
    // Claim0's apply, so decoded values replace every default.
    case 1 => (Claim0.apply _).tupled(bytes.tail.extract(
      StringDeSerialize, StringDeSerialize, ByteArrayDeSerialize(PublicKey(_)),
      // the signer descriptor is nested as its own byte array
      ByteArrayDeSerialize(b => SignerDescriptor.tupled(b.extract(StringDeSerialize, IntDeSerialize, StringDeSerialize, StringDeSerialize))),
      StringDeSerialize, OptionDeSerialize(ByteArrayDeSerialize)))
    case 2 => SetAttribute.tupled(bytes.tail.extract(StringDeSerialize, ByteArrayDeSerialize(Attribute.fromBytes)))
    case 3 =>
      val (identity, category) = bytes.tail.extract(StringDeSerialize, ByteDeSerialize)
      // SystemAttributeCategory(category) throws for a byte that matches no category id.
      RemoveAttribute(identity, SystemAttributeCategory(category))
    case 4 => SetPaywall.tupled(bytes.tail.extract(StringDeSerialize, StringDeSerialize, OptionDeSerialize(LongDeSerialize)))
    case 5 => AddMessageStore.tupled(bytes.tail.extract(StringDeSerialize, StringDeSerialize))
    case 6 => RemoveMessageStore.tupled(bytes.tail.extract(StringDeSerialize, StringDeSerialize))
    case other => throw new IllegalArgumentException(s"Unknown identity ledger tx type $other")
  }
}

/** The identity ledger owner `ident` vouches for `newIdentity` signing with `publicKey` (a key file by default). */
case class Claim0(ident: String,
                  newIdentity: String,
                  publicKey: PublicKey,
                  signerDescriptor: SignerDescriptor = EncryptedKeyFileAccountSignerCreator.descriptor(Curve25519AccountKeys.keysType),
                  tag: String = NodeIdTag.defaultTag,
                  externalKeyId: Option[Array[Byte]] = None) extends IdentityLedgerTx {
  /**
   * The owner ident signs a claim, not newIdentity.
   */
  def signer: String = ident
}

sealed trait ChangesIdentity extends IdentityLedgerTx {
  val identity: String
  /**
   * Tying signer to identity means IdentityLedger accepts a change only when the edited identity
   * signed it.
   */
  def signer: String = identity
}

case class SetAttribute(identity: String, attribute: Attribute) extends ChangesIdentity
case class RemoveAttribute(identity: String, category: SystemAttributeCategory.Value) extends ChangesIdentity
/** None deletes the category. */
case class SetPaywall(identity: String, category: String, amount: Option[Long]) extends ChangesIdentity
case class AddMessageStore(identity: String, provider: String) extends ChangesIdentity
case class RemoveMessageStore(identity: String, provider: String) extends ChangesIdentity
