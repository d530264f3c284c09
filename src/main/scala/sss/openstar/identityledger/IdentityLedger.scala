/*
 * Applies identity ledger txs inside the chain's database transaction. apply decodes the signed
 * entry and collects the identities whose signatures verify, then sends a claim to claim and every
 * other tx to change. Both write through IdentityService's tables, and a refusal throws, which
 * rolls the block back. Only message-store changes return an event, which holds the provider set
 * read after the write.
 */
package sss.openstar.identityledger

import sss.db._
import sss.openstar.BusEvent
import sss.openstar.account.{KeyFactory, TypedPublicKey}
import sss.openstar.ledger.Ledger.refuse
import sss.openstar.ledger._

import java.nio.charset.StandardCharsets.UTF_8

/** Published when an identity's message-store providers change. */
case class MessageStoreProviders(identity: String, providers: Set[String]) extends BusEvent

/**
 * Checks and applies identity ledger txs. A claim must be vouched for by one of `owners`; every
 * other tx must be signed by the identity it changes.
 */
object IdentityLedger {
  val ledgerId: LedgerId = LedgerId(21)
}

class IdentityLedger(owners: Set[String], service: IdentityService)(implicit keyFactory: KeyFactory) extends Ledger {

  import service._

  def apply(item: LedgerItem, blockHeight: Long): FutureTx[Seq[BusEvent]] = FutureTx.unit {
    val entry = item.txEntryBytes.toSignedTxEntry
    (entry, IdentityLedgerTx.fromBytes(entry.txEntryBytes))
  } flatMap { case (entry, tx) =>
    // signers holds only identities whose registered key verifies a group, so a group for an
    // identity with no key yet is dropped; selfSigned covers that case for claims.
    LedgerSignatures.signers(entry) flatMap { signers =>
      tx match {
        // A claim counts as signed if the owner's registered key verifies it, or, for a
        // self-claim, if the key inside the claim does.
        case c: Claim0 => claim(c, signers.contains(c.ident) || selfSigned(c, entry), blockHeight)
        case t: ChangesIdentity if signers.contains(t.identity) => change(t)
        case t => refuse(s"Tx must be signed by ${t.signer}")
      }
    }
  }

  /** An owner's own first claim can only be signed with the key it claims. */
  private def selfSigned(c: Claim0, entry: SignedTxEntry): Boolean = c.ident == c.newIdentity && entry.signatures.exists {
    // The group layout is the one verifiedSigner reads (identity, tag, signature, extras), but the
    // key comes from the tx because no registered key exists yet.
    case Seq(id, _, sig, _*) => new String(id, UTF_8) == c.ident &&
      Signatures.verifies(TypedPublicKey(c.publicKey, c.signerDescriptor.keyType), entry.txEntryBytes, sig)
    case _ => false
  }

  private def claim(c: Claim0, signed: Boolean, blockHeight: Long): FutureTx[Seq[BusEvent]] = {
    // Each check throws through refuse, so the first rule that fails is the reason reported.
    if (!owners.contains(c.ident)) refuse(s"${c.ident} does not own the identity ledger")
    if (!signed) refuse(s"Claim must be signed by ${c.ident}")
    if (c.newIdentity.isEmpty) refuse("Identity cannot be empty")
    for {
      taken <- identities.find(where("ident" -> c.newIdentity))
      // Claiming an existing identity is refused before any row is written.
      _ = if (taken.isDefined) refuse(s"Identity ${c.newIdentity} is already taken")
      _ <- identities.insert(Map("ident" -> c.newIdentity, "claimed_height" -> blockHeight))
      _ <- keys.insert(Map("ident" -> c.newIdentity, "tag" -> c.tag, "public_key" -> c.publicKey,
        "key_type" -> c.signerDescriptor.keyType, "security_level" -> c.signerDescriptor.securityLevel,
        "signer_type" -> c.signerDescriptor.signerType, "interaction_type" -> c.signerDescriptor.interactionType,
        "external_key_id" -> c.externalKeyId))
    } yield Nil
  }

  private def change(tx: ChangesIdentity): FutureTx[Seq[BusEvent]] = tx match {
    case SetAttribute(id, attr) =>
      // Deleting first keeps at most one attribute per category per identity, so setting Email
      // twice leaves only the second.
      removeAttr(id, attr.category) flatMap (_ =>
        attributes.insert(Map("ident" -> id, "category" -> attr.category.id, "attr" -> attr.toBytes))) map (_ => Nil)
    case RemoveAttribute(id, category) => removeAttr(id, category) map (_ => Nil)
    case SetPaywall(id, category, amountOpt) =>
      paywallTable.delete(where("ident" -> id, "category" -> category)) flatMap { _ =>
        // With None only the delete runs, so SetPaywall(id, "default", None) removes that paywall.
        amountOpt.map(a => paywallTable.insert(Map("ident" -> id, "category" -> category, "amount" -> a))).toFutureTxOpt
      } map (_ => Nil)
    case AddMessageStore(id, provider) =>
      // Deleting before inserting means adding the same provider twice leaves a single row.
      removeStore(id, provider) flatMap (_ => stores.insert(Map("ident" -> id, "provider" -> provider))) flatMap (_ => storesChanged(id))
    case RemoveMessageStore(id, provider) => removeStore(id, provider) flatMap (_ => storesChanged(id))
  }

  private def removeAttr(id: String, category: SystemAttributeCategory.Value) =
    attributes.delete(where("ident" -> id, "category" -> category.id))

  private def removeStore(id: String, provider: String) = stores.delete(where("ident" -> id, "provider" -> provider))

  private def storesChanged(id: String): FutureTx[Seq[BusEvent]] =
    // The stores are read again in the same FutureTx, so the published set includes the change
    // just made.
    messageStoresFTx(id) map (s => Seq(MessageStoreProviders(id, s)))
}
