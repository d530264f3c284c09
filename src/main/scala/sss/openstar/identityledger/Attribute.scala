package sss.openstar.identityledger

import sss.openstar.ledger._
import sss.openstar.util.HashedSecret

object SystemAttributeCategory extends Enumeration {
  type SystemAttributeCategory = Value
  val ProviderCharge, BearerAuthorization, Email, AttachmentsBaseUrl = Value
}

import SystemAttributeCategory._

sealed trait Attribute {
  val category: SystemAttributeCategory

  def toBytes: Array[Byte] = writeBytes { out =>
    out.writeByte(category.id)
    this match {
      case ProviderChargeAttribute(amount) => out.writeLong(amount)
      case BearerAuthorizationAttribute(hashed) => out.bytes(hashed.bytes)
      case EmailAttribute(address) => out.writeUTF(address)
      case AttachmentsBaseUrlAttribute(url) => out.writeUTF(url)
    }
  }
}

object Attribute {
  def fromBytes(bytes: Array[Byte]): Attribute = readBytes(bytes) { in =>
    SystemAttributeCategory(in.readByte()) match {
      case ProviderCharge => ProviderChargeAttribute(in.readLong())
      case BearerAuthorization => BearerAuthorizationAttribute(HashedSecret(in.bytes()))
      case Email => EmailAttribute(in.readUTF())
      case AttachmentsBaseUrl => AttachmentsBaseUrlAttribute(in.readUTF())
    }
  }
}

/** The fee a message-store provider charges per message. */
case class ProviderChargeAttribute(amount: Long) extends Attribute { val category = ProviderCharge }
/** The hash of an API bearer secret. */
case class BearerAuthorizationAttribute(hashOfSecret: HashedSecret) extends Attribute { val category = BearerAuthorization }
case class EmailAttribute(address: String) extends Attribute { val category = Email }
/** Where other nodes fetch this identity's attachments from. */
case class AttachmentsBaseUrlAttribute(baseUrl: String) extends Attribute { val category = AttachmentsBaseUrl }

/** One identity holding an attribute, as listed by category. */
case class IdentityAttribute(identity: String, attr: Attribute)

/** A paywall category and its charge; stored paywalls always have an amount. */
case class Paywall(category: String, amount: Option[Long])
