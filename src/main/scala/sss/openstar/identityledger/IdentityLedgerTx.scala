package sss.openstar.identityledger

import scorex.crypto.signatures.PublicKey
import sss.openstar.account.NodeIdTag
import sss.openstar.account.SignerFactory.SignerDescriptor
import sss.openstar.account.impl.EncryptedKeyFileAccountSignerCreator
import sss.openstar.crypto.keypairs.Curve25519AccountKeys
import sss.openstar.ledger._

sealed trait IdentityLedgerTx {
  /** The identity whose signature the tx needs. */
  def signer: String

  def toBytes: Array[Byte] = writeBytes { out =>
    this match {
      case Claim0(ident, newIdentity, publicKey, SignerDescriptor(keyType, level, signerType, interaction), tag, keyId) =>
        out.writeByte(1); out.writeUTF(ident); out.writeUTF(newIdentity); out.bytes(publicKey)
        out.writeUTF(keyType); out.writeInt(level); out.writeUTF(signerType); out.writeUTF(interaction); out.writeUTF(tag)
        out.writeBoolean(keyId.isDefined); keyId.foreach(out.bytes)
      case SetAttribute(identity, attribute) =>
        out.writeByte(2); out.writeUTF(identity); out.bytes(attribute.toBytes)
      case RemoveAttribute(identity, category) =>
        out.writeByte(3); out.writeUTF(identity); out.writeByte(category.id)
      case SetPaywall(identity, category, amount) =>
        out.writeByte(4); out.writeUTF(identity); out.writeUTF(category); out.writeBoolean(amount.isDefined); amount.foreach(out.writeLong)
      case AddMessageStore(identity, provider) =>
        out.writeByte(5); out.writeUTF(identity); out.writeUTF(provider)
      case RemoveMessageStore(identity, provider) =>
        out.writeByte(6); out.writeUTF(identity); out.writeUTF(provider)
    }
  }
}

object IdentityLedgerTx {
  def fromBytes(bytes: Array[Byte]): IdentityLedgerTx = readBytes(bytes) { in =>
    in.readByte() match {
      case 1 => Claim0(in.readUTF(), in.readUTF(), PublicKey(in.bytes()),
        SignerDescriptor(in.readUTF(), in.readInt(), in.readUTF(), in.readUTF()), in.readUTF(), Option.when(in.readBoolean())(in.bytes()))
      case 2 => SetAttribute(in.readUTF(), Attribute.fromBytes(in.bytes()))
      case 3 => RemoveAttribute(in.readUTF(), SystemAttributeCategory(in.readByte()))
      case 4 => SetPaywall(in.readUTF(), in.readUTF(), if (in.readBoolean()) Some(in.readLong()) else None)
      case 5 => AddMessageStore(in.readUTF(), in.readUTF())
      case 6 => RemoveMessageStore(in.readUTF(), in.readUTF())
      case other => throw new IllegalArgumentException(s"Unknown identity ledger tx type $other")
    }
  }
}

/** The identity ledger owner `ident` vouches for `newIdentity` signing with `publicKey` (a key file by default). */
case class Claim0(ident: String,
                  newIdentity: String,
                  publicKey: PublicKey,
                  signerDescriptor: SignerDescriptor = EncryptedKeyFileAccountSignerCreator.descriptor(Curve25519AccountKeys.keysType),
                  tag: String = NodeIdTag.defaultTag,
                  externalKeyId: Option[Array[Byte]] = None) extends IdentityLedgerTx {
  def signer: String = ident
}

sealed trait ChangesIdentity extends IdentityLedgerTx {
  val identity: String
  def signer: String = identity
}

case class SetAttribute(identity: String, attribute: Attribute) extends ChangesIdentity
case class RemoveAttribute(identity: String, category: SystemAttributeCategory.Value) extends ChangesIdentity
/** None deletes the category. */
case class SetPaywall(identity: String, category: String, amount: Option[Long]) extends ChangesIdentity
case class AddMessageStore(identity: String, provider: String) extends ChangesIdentity
case class RemoveMessageStore(identity: String, provider: String) extends ChangesIdentity
