/*
 * Runs a balance ledger on a LocalChain over an in-memory database and funds alice with 100 in
 * each test. It checks that a valid spend commits one block later. It also checks that double
 * spends, wrong signers, overspends and unknown inputs are refused with a nack. Signing keys live
 * in the ids map, and the implicit findKey lets the ledger check signatures against them. Refusals
 * come back as failed Trys holding NackTxResult, whose message the tests match by substring.
 */
package sss.openstar.balanceledger

import java.util.concurrent.atomic.AtomicInteger

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import sss.openstar.common.builders.DbBuilder
import sss.db.{Db, FutureTx}
import sss.openstar.account.impl.EncryptedKeyFileAccountSignerCreator
import sss.openstar.account.{AccountKeys, KeyFactory, NodeIdTag, NodeIdentity}
import sss.openstar.crypto.keypairs.Ed25519AccountKeys
import sss.openstar.chains.LocalChain
import sss.openstar.chains.TxWriterActor.{InternalCommit, InternalTxResult}
import sss.openstar.contract.SingleIdentityEnc
import sss.openstar.ledger._
import sss.openstar.ledger.Signatures.FindPublicKeyFTxOpt
import sss.openstar.tools.SendTxSupport.{NackTxResult, SendTx}
import sss.openstar.util.{Amount, AmountBuilder}
import sss.openstar.wallet.{UnlockedWallet, Wallet}
import sss.openstar.{BusEvent, Currency}

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scala.util.Try

trait TestCoin extends Currency

class BalanceLedgerTest {

  /**
   * Each instance gets its own database name from the shared counter, so tests do not see each
   * other's outputs.
   */
  private implicit val db: Db = DbBuilder.applySchema(Db(s"jdbc:hsqldb:mem:balance${BalanceLedgerTest.n.incrementAndGet()}"))

  private val ids = Seq("alice", "bob").map { id =>
    val (privateKey, publicKey) = Ed25519AccountKeys.createKeyPair()
    id -> new NodeIdentity(EncryptedKeyFileAccountSignerCreator.signer(NodeIdTag(id), AccountKeys(Ed25519AccountKeys, privateKey, publicKey)))
  }.toMap

  /**
   * Returns the verifier's public key only when the tag matches the identity's own tag; any other
   * id or tag gives None.
   */
  private implicit val findKey: FindPublicKeyFTxOpt = (id, tag) =>
    FutureTx.unit(ids.get(id).filter(_.tag == tag).map(_.defaultNodeVerifier.verifier.typedPublicKey))
  private implicit val keyFactory: KeyFactory = new KeyFactory(Seq(Ed25519AccountKeys))
  /**
   * A minimal Amount for TestCoin. newAmount goes back through this builder, so arithmetic results
   * stay TestCoin amounts.
   */
  private implicit val amounts: AmountBuilder[TestCoin] = v => new Amount {
    type C = TestCoin
    val value: Long = v
    def newAmount(value: Long): Amount = amounts(value)
  }

  private def sigMaker(id: String): TxSigMaker = Signatures.txSigMaker(ids(id))

  private val ledgerId = LedgerId(7)
  private val events = new java.util.concurrent.ConcurrentLinkedQueue[BusEvent]()
  /**
   * Every BusEvent the chain publishes lands in events, which the first test searches for
   * UtxoChanges.
   */
  private val chain = new LocalChain(Map(ledgerId -> TestBalanceLedger[TestCoin](ledgerId, findKey, keyFactory)), events.add)(db, 1.toByte)
  chain.start()
  private implicit val sendTx: SendTx = SendTx(chain)

  /**
   * Each call makes a new Wallet with no holds, reading balances at the chain's current height.
   */
  private def wallet(id: String) = new Wallet[TestCoin](id, new TestBalanceLedger[TestCoin](ledgerId), () => chain.currentHeight)

  private def await[T](f: Future[T]): T = Await.result(f, 10.seconds)

  /**
   * Signs the tx bytes once per input with the named identity and waits for the commit; any
   * failure, a nack included, becomes a failed Try.
   */
  private def send(tx: Tx, signer: String): Try[InternalTxResult] = Try {
    val bytes = tx.toBytes
    val sigs = await(Future.sequence(tx.ins.map(_ => Signatures.sign(sigMaker(signer), bytes))))
    await(sendTx(LedgerItem(ledgerId, tx.txId, SignedTxEntry(bytes, sigs).toBytes)).whenCommitted).internalCommit
  }

  /**
   * Pulls out the nack message. A success or any other exception fails the test.
   */
  private def refusal(r: Try[InternalTxResult]): String = r.failed.get match {
    case NackTxResult(n) => n.txMsg.msg
    case e => fail(s"Expected a nack, got $e")
  }

  /** Funds alice with 100 and returns the output. */
  private def fundAlice(): (TxIndex, TxOutput) = {
    val out = TxOutput(100, SingleIdentityEnc("alice"))
    val item = await(TestBalanceLedger.createTestCurrencyTx(sigMaker("alice"), out, ledgerId))
    assertTrue(await(sendTx(item).whenCommitted).internalCommit.isInstanceOf[InternalCommit])
    // The funding output is the tx's first, so it is spent as index 0.
    TxIndex(item.txId, 0) -> out
  }

  @Test
  def validSpendCommitsAtNextHeightAndWalletsFollow(): Unit = {
    val (funded, _) = fundAlice()
    val alice = new UnlockedWallet[TestCoin](ids("alice"), wallet("alice"), events.add)
    assertEquals(100L, alice.w.balance().get.value)
    val before = chain.currentHeight
    // Paying 30 from 100 takes the single funded output and sends 70 change back to alice; the tx
    // lives for 5 blocks.
    val commit = await(alice.payAsync(Wallet.Payment("bob", 30, 5))).asInstanceOf[InternalCommit]
    // The spend must commit exactly one block after the height read before paying.
    assertEquals(before + 1, commit.height)
    assertEquals(before + 1, chain.currentHeight)
    assertEquals(70L, alice.w.balance().get.value)
    assertEquals(30L, wallet("bob").balance().get.value)
    // The chain must have published UtxoChanges for this ledger at the commit height, consuming
    // only the funding output.
    assertTrue(events.toArray.exists {
      case UtxoChanges(h, consumed, `ledgerId`) => h == commit.height && consumed.map(_.index) == Seq(funded)
      case _ => false
    })
    // Bob holds 30, so asking for 31 must fail with CreditTooLow.
    assertTrue(wallet("bob").createTx(wallet("bob").amount(31), 5).failed.get.isInstanceOf[Wallet.CreditTooLow])
  }

  @Test
  def doubleSpendIsRefused(): Unit = {
    val (index, out) = fundAlice()
    val in = TxInput(index, 100, sss.openstar.contract.SingleIdentityDec)
    // The first spend moves all 100 to bob. get stops the test here if it is refused.
    send(StandardTx(Seq(in), Seq(TxOutput(100, SingleIdentityEnc("bob")))), "alice").get
    val height = chain.currentHeight
    // Reusing the same input must be nacked, and the chain height must not move.
    val again = send(StandardTx(Seq(in), Seq(TxOutput(100, SingleIdentityEnc("alice")))), "alice")
    assertTrue(refusal(again).contains("no unspent output"))
    assertEquals(height, chain.currentHeight)
    assertEquals(100L, wallet("bob").balance().get.value)
    // The refusal names the repeated input rather than the already spent output, even with bob
    // signing.
    val twiceInOne = send(StandardTx(Seq(in, in), Seq(TxOutput(1, SingleIdentityEnc("bob")))), "bob")
    assertTrue(refusal(twiceInOne).contains("spends an input twice"))
  }

  @Test
  def wrongSignerIsRefused(): Unit = {
    val (index, _) = fundAlice()
    // Bob signs for an input locked to alice. The nack says the lock is not satisfied, and alice
    // keeps 100.
    val r = send(StandardTx(Seq(TxInput(index, 100, sss.openstar.contract.SingleIdentityDec)), Seq(TxOutput(100, SingleIdentityEnc("bob")))), "bob")
    assertTrue(refusal(r).contains("does not satisfy"))
    assertEquals(100L, wallet("alice").balance().get.value)
  }

  @Test
  def overspendIsRefused(): Unit = {
    val (index, _) = fundAlice()
    // Outputs of 60 + 41 = 101 exceed the 100 input, so nothing reaches bob.
    val r = send(StandardTx(Seq(TxInput(index, 100, sss.openstar.contract.SingleIdentityDec)),
      Seq(TxOutput(60, SingleIdentityEnc("bob")), TxOutput(41, SingleIdentityEnc("alice")))), "alice")
    assertTrue(refusal(r).contains("exceed"))
    assertEquals(0L, wallet("bob").balance().get.value)
  }

  @Test
  def unknownInputIsRefused(): Unit = {
    fundAlice()
    // A fresh tx id has no outputs, so index 0 under it is unknown to the ledger.
    val r = send(StandardTx(Seq(TxInput(TxIndex(newTxId(), 0), 100, sss.openstar.contract.SingleIdentityDec)),
      Seq(TxOutput(100, SingleIdentityEnc("alice")))), "alice")
    assertTrue(refusal(r).contains("no unspent output"))
  }
}

object BalanceLedgerTest {
  /**
   * Shared by all instances to give each one a distinct database name.
   */
  private val n = new AtomicInteger()
}
