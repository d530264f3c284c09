/*
 * Applies signed identity ledger txs through LedgerFixture, where owner, alice and bob are already
 * claimed. It checks name claims, signer checks, attributes and paywalls as seen through the
 * identity service.
 */
package sss.openstar.identityledger

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import sss.openstar.ledger.LedgerException

class IdentityLedgerTest {

  private val f = new LedgerFixture
  import f._

  @Test
  def claimOfATakenNameIsRefused(): Unit = {
    val intruder = newIdentity("alice")
    val refused = applyTx(owner, Claim0("owner", "alice", intruder.publicKey))
    assertTrue(refused.failed.toOption.exists(_.isInstanceOf[LedgerException]))
    assertArrayEquals(alice.publicKey, service.account("alice").typedPublicKey.publicKey)
    // Still only the fixture's three identities.
    assertEquals(3L, service.count(None))
  }

  @Test
  def txSignedByAnotherIdentityIsRefused(): Unit = {
    // Bob signs a change to alice's attributes, which must fail and leave them empty.
    assertTrue(applyTx(bob, SetAttribute("alice", EmailAttribute("bob@evil"))).isFailure)
    assertTrue(service.listAttributes("alice").isEmpty)
    // The claim names owner as claimant but alice signs it, so carol is never created.
    assertTrue(applyTx(alice, Claim0("owner", "carol", bob.publicKey)).isFailure)
    assertEquals(None, service.accountOpt("carol"))
  }

  @Test
  def attributeIsSetReplacedAndRemoved(): Unit = {
    applyTx(alice, SetAttribute("alice", EmailAttribute("a@one"))).get
    // A second email replaces the first rather than adding another.
    applyTx(alice, SetAttribute("alice", EmailAttribute("a@two"))).get
    applyTx(alice, SetAttribute("alice", ProviderChargeAttribute(7))).get
    assertEquals(Some(EmailAttribute("a@two")), service.attribute("alice", SystemAttributeCategory.Email))
    assertEquals(Seq(IdentityAttribute("alice", ProviderChargeAttribute(7))),
      service.listByAttribute(SystemAttributeCategory.ProviderCharge, 0, 10))

    applyTx(alice, RemoveAttribute("alice", SystemAttributeCategory.Email)).get
    assertEquals(Seq(ProviderChargeAttribute(7)), service.listAttributes("alice"))
  }

  @Test
  def paywallIsSetAndDeleted(): Unit = {
    applyTx(alice, SetPaywall("alice", IdentityService.DefaultPaywallCategory, Some(2))).get
    applyTx(alice, SetPaywall("alice", "friends", Some(5))).get
    assertEquals(5L, service.getCurrentCharge("alice", "friends"))
    // A category with no paywall of its own is charged the default, 2.
    assertEquals(2L, service.getCurrentCharge("alice", "strangers"))

    applyTx(alice, SetPaywall("alice", "friends", None)).get
    assertEquals(Seq(Paywall(IdentityService.DefaultPaywallCategory, Some(2))), service.paywalls("alice"))
    // Once the friends paywall is deleted, that category falls back to the default charge.
    assertEquals(2L, service.getCurrentCharge("alice", "friends"))
    // Bob set no paywall, so his charge is 0.
    assertEquals(0L, service.getCurrentCharge("bob"))
  }
}
