/*
 * Gives each instance a fresh in-memory database with the schema and an identity ledger whose only
 * owner is "owner". Construction also claims three identities with owner's signature. applyTx
 * signs an IdentityLedgerTx as the given identity and applies it synchronously at height 1,
 * returning the bus events or the failure.
 */
package sss.openstar.identityledger

import sss.openstar.common.builders.DbBuilder
import sss.db.Db
import sss.db.ops.DbOps._
import sss.openstar.BusEvent
import sss.openstar.account.impl.EncryptedKeyFileAccountSignerCreator
import sss.openstar.account.{AccountKeys, KeyFactory, NodeIdTag, NodeIdentity}
import sss.openstar.controller.Utils
import sss.openstar.crypto.keypairs.Curve25519AccountKeys
import sss.openstar.ledger.{Ledger, LedgerItem}

import java.util.UUID
import scala.concurrent.duration.DurationInt
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.util.Try

/** A fresh in-memory database with the identity schema, an identity ledger owned by "owner", and claimed users. */
class LedgerFixture {
  implicit val ec: ExecutionContext = ExecutionContext.global
  /**
   * A random database name keeps fixtures apart.
   */
  implicit val db: Db = DbBuilder.applySchema(new Db(s"jdbc:hsqldb:mem:${UUID.randomUUID()}"))
  implicit val keyFactory: KeyFactory = new KeyFactory(Seq(Curve25519AccountKeys))

  val service = new IdentityService
  val identityLedger = new IdentityLedger(Set("owner"), service)

  def newIdentity(name: String): NodeIdentity = {
    val (privateKey, publicKey) = Curve25519AccountKeys.createKeyPair()
    new NodeIdentity(EncryptedKeyFileAccountSignerCreator.signer(NodeIdTag(name), AccountKeys(Curve25519AccountKeys, privateKey, publicKey)))
  }

  /**
   * Waits up to 10 seconds for the signed item, then runs the ledger's db action at height 1 and
   * waits for its result.
   */
  def run(ledger: Ledger, item: Future[LedgerItem]): Try[Seq[BusEvent]] = ledger(Await.result(item, 10.seconds), 1L).dbRunSync

  def applyTx(signer: NodeIdentity, tx: IdentityLedgerTx): Try[Seq[BusEvent]] =
    run(identityLedger, Utils.simplySignedIdentityLedgerItem(signer, tx))

  val owner: NodeIdentity = newIdentity("owner")
  val alice: NodeIdentity = newIdentity("alice")
  val bob: NodeIdentity = newIdentity("bob")

  // Must come after owner, alice and bob are set, since it claims each name with owner's
  // signature. get stops construction if any claim fails.
  Seq(owner, alice, bob) foreach (who => applyTx(owner, Claim0("owner", who.id, who.publicKey)).get)
}
