/*
 * Reads the identity ledger's five tables. IdentityLedger writes to them through the
 * package-private table fields, and this class turns their rows into accounts, verifiers,
 * attributes, message stores and paywalls. The FutureTx methods compose into the chain's
 * transaction, while the plain methods run their query straight away with dbRunSyncGet. Signatures
 * are checked by the implicit KeyFactory, which picks the algorithm by key type.
 */
package sss.openstar.identityledger

import scorex.crypto.signatures.PublicKey
import sss.db._
import sss.db.ops.DbOps._
import sss.openstar.UniqueNodeIdentifier
import sss.openstar.account.NodeIdentityManager.SignerDetails
import sss.openstar.account.SignerFactory.SignerDescriptor
import sss.openstar.account.{KeyFactory, NodeIdTag, NodeVerifier, TypedPublicKey, Verifier}
import sss.openstar.ledger.Signatures.FindPublicKeyFTxOpt

import scala.concurrent.{ExecutionContext, Future}

/** One key of one identity as registered on the identity ledger, with how it signs. */
case class PublicKeyAccount(details: SignerDetails) {
  def typedPublicKey: TypedPublicKey = TypedPublicKey(details.publicKey, details.signerDescriptor.keyType)
}

trait IdentityServiceQuery {
  def accountOpt(identity: String, tag: String = NodeIdTag.defaultTag): Option[PublicKeyAccount]
  def account(identity: String): PublicKeyAccount =
    // Looks up the default tag only; for other tags, call accountOpt with a tag.
    accountOpt(identity).getOrElse(throw new NoSuchElementException(s"No such identity $identity"))
  def toVerifier(acc: PublicKeyAccount): NodeVerifier
  def listAttributes(identity: String): Seq[Attribute]
  def messageStores(identity: String): Set[UniqueNodeIdentifier]
  def paywalls(identity: String): Seq[Paywall]
  /** The charge to message `identity` under that paywall category, else its default one, else 0. */
  def getCurrentCharge(identity: String, category: String = IdentityService.DefaultPaywallCategory): Long
}

class IdentityService(implicit db: Db, keyFactory: KeyFactory) extends IdentityServiceQuery {

  import IdentityService._

  /**
   * These are package-private so IdentityLedger can insert and delete rows.
   */
  private[identityledger] val identities = db.table("identities")
  private[identityledger] val keys = db.table("identity_keys")
  private[identityledger] val attributes = db.table("identity_attributes")
  private[identityledger] val paywallTable = db.table("identity_paywalls")
  private[identityledger] val stores = db.table("identity_message_stores")

  /**
   * Column names must match the keys that IdentityLedger.claim inserts; external_key_id is read as
   * optional because a claim may leave it out.
   */
  private def toDetails(r: Row) = SignerDetails(NodeIdTag(r.string("ident"), r.string("tag")), r.arrayByteOpt("external_key_id"),
    PublicKey(r.arrayByte("public_key")),
    SignerDescriptor(r.string("key_type"), r.int("security_level"), r.string("signer_type"), r.string("interaction_type")))

  def accountOptFTx(identity: String, tag: String): FutureTx[Option[PublicKeyAccount]] =
    keys.find(where("ident" -> identity, "tag" -> tag)) map (_.map(r => PublicKeyAccount(toDetails(r))))

  /** The key of an identity's tag, as the ledgers check signatures in the chain's transaction. */
  implicit val findPublicKeyFTxOpt: FindPublicKeyFTxOpt = (id, tag) => accountOptFTx(id, tag).map(_.map(_.typedPublicKey))

  def accountOpt(identity: String, tag: String): Option[PublicKeyAccount] = accountOptFTx(identity, tag).dbRunSyncGet

  /** Every signer registered for the identity, in tag order (NodeIdentityManager's findSignerDetails). */
  def signerDetails(identity: String)(implicit ec: ExecutionContext): Future[Seq[SignerDetails]] = Future {
    // The blocking query runs on the given ExecutionContext rather than on the caller's thread.
    keys.filter(where("ident" -> identity).orderBy(OrderAsc("tag"))).map(_.map(toDetails)).dbRunSyncGet
  }

  def toVerifier(acc: PublicKeyAccount): NodeVerifier = new NodeVerifier {
    val nodeIdTag: NodeIdTag = acc.details.nodeIdTag
    val signerDescriptor: SignerDescriptor = acc.details.signerDescriptor
    val verifier: Verifier = new Verifier {
      val typedPublicKey: TypedPublicKey = acc.typedPublicKey
      def verify(message: Array[Byte], signature: Array[Byte]): Boolean =
        // The algorithm is chosen from the key's type on each call, so one verifier works for any
        // key type the KeyFactory knows.
        keyFactory(typedPublicKey.keyType).verify(typedPublicKey.publicKey)(message, signature)
    }
  }

  def listAttributes(identity: String): Seq[Attribute] =
    attributes.filter(where("ident" -> identity)).map(_.map(toAttribute)).dbRunSyncGet

  def attribute(identity: String, category: SystemAttributeCategory.Value): Option[Attribute] =
    attributes.find(where("ident" -> identity, "category" -> category.id)).map(_.map(toAttribute)).dbRunSyncGet

  def listByAttribute(category: SystemAttributeCategory.Value, startIndex: Long, pageSize: Int): Seq[IdentityAttribute] =
    // Ordering by id keeps the paging order the same across calls.
    attributes.filter(where("category" -> category.id).orderBy(OrderAsc("id")).limit(startIndex, pageSize))
      .map(_.map(r => IdentityAttribute(r.string("ident"), toAttribute(r)))).dbRunSyncGet

  def messageStoresFTx(identity: String): FutureTx[Set[UniqueNodeIdentifier]] =
    stores.filter(where("ident" -> identity)).map(_.map(_.string("provider")).toSet)

  def messageStores(identity: String): Set[UniqueNodeIdentifier] = messageStoresFTx(identity).dbRunSyncGet

  def paywalls(identity: String): Seq[Paywall] =
    // Every stored row has an amount, so each Paywall gets Some, and getCurrentCharge relies on
    // that when it calls get.
    paywallTable.filter(where("ident" -> identity).orderBy(OrderAsc("category")))
      .map(_.map(r => Paywall(r.string("category"), Some(r.long("amount"))))).dbRunSyncGet

  def getCurrentCharge(identity: String, category: String): Long = {
    val charges = paywalls(identity).map(p => p.category -> p.amount.get).toMap
    // The exact category wins, then default, then 0. With default 5 and "news" 9, "news" costs 9,
    // "other" costs 5, and with no paywalls at all the charge is 0.
    charges.get(category).orElse(charges.get(DefaultPaywallCategory)).getOrElse(0L)
  }

  def count(filter: Option[String]): Long =
    // The same prefix filter as list is applied, so the count matches the rows list pages through.
    db.select("SELECT COUNT(*) AS n FROM identities").find(startsWith(filter)).map(_.get.long("n")).dbRunSyncGet

  def list(startsWith: Option[String], startIndex: Long, limit: Int): Seq[String] =
    // this is needed because the startsWith parameter shadows the private method.
    identities.filter(this.startsWith(startsWith).orderBy(OrderAsc("ident")).limit(startIndex, limit))
      .map(_.map(_.string("ident"))).dbRunSyncGet

  private def startsWith(prefix: Option[String]): Where = prefix.filter(_.nonEmpty).fold(where()) { p =>
    // Backslash is escaped first so the escapes added for % and _ aren't doubled. A prefix "a_b"
    // becomes "a\_b%", which matches only names that start with the literal "a_b"; None or an
    // empty prefix adds no condition.
    where("ident LIKE ? ESCAPE '\\'", Seq(p.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"))
  }

  private def toAttribute(r: Row): Attribute = Attribute.fromBytes(r.arrayByte("attr"))
}

object IdentityService {
  val DefaultPaywallCategory = "default"
}
