/*
 * Starts further nodes through Main, each in a temp folder with free gRPC and http ports and extra
 * config, and checks startup hooks and load tools against their chains. ToolsTestNode gives each
 * node a bridge client and a direct connection to its HSQLDB file. Through that connection the
 * tests read the counter ledger's success counter and utxo rows. The first test checks the
 * provider charge, attachments url and funding hooks. The second runs four tool configurations
 * side by side and checks counts, claims, payments and the stop after test.maxTotalTxs.
 */
package sss.openstar.node

import java.nio.file.Files

import akka.actor.ActorSystem
import akka.grpc.GrpcClientSettings
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import sss.db.{Db, where}
import sss.openstar.common.builders.KeyFactoryBuilder
import sss.openstar.counterledger.CounterLedger
import sss.openstar.identityledger.{AttachmentsBaseUrlAttribute, IdentityService}
import sss.openstar.ledger.LedgerId
import sss.openstar.nodebuilder.Main
import sss.openstar.ui.rpc._
import TestNode.{await, balance, eventually, freePort, login, nodeConf}

import scala.util.Try

/** A further node started by Main on its own folder and free ports, with extra settings. */
class ToolsTestNode(val id: String, settings: String) {
  val folder = Files.createTempDirectory(id)
  val httpPort: Int = freePort()
  private val grpcPort = freePort()
  val system: ActorSystem = Main.start(nodeConf(folder, grpcPort, httpPort, s"""nodeId = "$id"\n$settings"""))
  /**
   * Built on first use from the node's own actor system, with TLS off.
   */
  lazy val bridge: BridgeServiceClient =
    BridgeServiceClient(GrpcClientSettings.connectToServiceAt("127.0.0.1", grpcPort)(system).withTls(false))(system)
  /** The node's own database, read beside it. */
  implicit lazy val db: Db = Db(s"jdbc:hsqldb:file:${folder.toAbsolutePath}/db/openstar")
  /**
   * The success counter of this node's CounterLedger, or 0 while none is stored.
   */
  def counter: Long = db.runSync(new CounterLedger(LedgerId(30), id).successCounter).getOrElse(0L)
  /**
   * Counts the utxo rows owned by the given name.
   */
  def outputs(owner: String): Int = db.runSync(db.table("utxo").filter(where("owner" -> owner))).get.size
  /**
   * Identities matching the prefix, or 0 while the bridge call fails.
   */
  def claimed(prefix: String): Long = Try(await(bridge.countIdentities(FilterMessage(Some(prefix)))).getValue).getOrElse(0L)
}

class StartupHooksAndToolsTest {

  @Test
  def hooksSetChargeAndAttachmentsUrlAndFundTheNode(): Unit = {
    val node = new ToolsTestNode("hooked", "provider.charge = 7\npotentialProviders = [hooked]\nnodeIdPhrase = \"Hooked0!x\"")
    try {
      // Polls until listing providers succeeds and returns at least one.
      val providers = eventually(Try(await(node.bridge.listRegisteredProviders(PageParam(None, 0, 10))).getValue.providers))(
        _.toOption.exists(_.nonEmpty))
      assertEquals(Seq(RegisteredProvider("hooked", 7)), providers.get)
      val identities = new IdentityService()(node.db, new KeyFactoryBuilder {}.keysFactoryLookup)
      assertEquals(Seq(AttachmentsBaseUrlAttribute(s"http://127.0.0.1:${node.httpPort}/attachments")),
        eventually(identities.listAttributes("hooked").collect { case a: AttachmentsBaseUrlAttribute => a })(_.nonEmpty))
      val sess = login("hooked", "Hooked0!x", node.bridge)
      // The funding hook gives the node 1000.
      eventually(balance(sess, node.bridge))(_ == 1000L)
    } finally node.system.terminate()
  }

  @Test
  def loadToolsRunAgainstTheChain(): Unit = {
    val tools = Seq(
      new ToolsTestNode("multitx", "test.tool = MultiTx\ntest.maxInProgress = 2"),
      new ToolsTestNode("countertest", "test.tool = MultiTxCounterTest\ntest.maxInProgress = 2\ntest.maxTotalTxs = 3"),
      // An attachments url prefix that can't be read fails its hook; the node's funding, a later hook, still comes.
      new ToolsTestNode("claimer", "test.tool = MultiIdentityTestTransactionSender\ntest.numUsers = 2\n" +
        "provider.attachments.urlprefix { unreadable = 1 }"),
      new ToolsTestNode("internal", "test.tool = MultiIdentityTestTransactionSenderInternalClaim\ntest.numUsers = 2\n" +
        "test.maxTotalTxs = 5\nnodeIdPhrase = \"Password10!\""))
    try {
      val Seq(multiTx, counterTest, claimer, internal) = tools
      assertTrue(eventually(counterTest.counter)(_ > 3) > 3)
      Thread.sleep(3000)
      // counted is read after a 3 second pause and compared with the counter at the end, so any
      // increment in between fails the test.
      val counted = counterTest.counter
      assertTrue(eventually(multiTx.counter)(_ >= 10) >= 10)
      // The claimed users open with the tools' passwords: their key files hold the claimed keys.
      assertEquals(2L, eventually(claimer.claimed("aaaaa"))(_ == 2))
      // Each claimed user is funded with 100 and pays itself: its outputs multiply as the payments commit.
      val claimedUser = login("aaaaab", "passworD10!", claimer.bridge)
      eventually(balance(claimedUser, claimer.bridge))(_ == 100L)
      // Self-payments split the funded output, so the user's utxo rows grow past 2.
      assertTrue(eventually(claimer.outputs("aaaaab"))(_ > 2) > 2)
      val debit = scala.io.Source.fromURL(s"http://127.0.0.1:${claimer.httpPort}/claim/debit?to=aaaaab&amount=1000000")
      // A debit of 1000000 exceeds what the node holds, so the endpoint answers with text starting
      // "failed: ".
      assertTrue(debit.mkString.startsWith("failed: "), "claim/debit refuses more than the node holds")
      assertEquals(2L, eventually(internal.claimed("aaaaa"))(_ == 2))
      login("aaaaab", "Password10!", internal.bridge)
      Thread.sleep(2000)
      assertEquals(counted, counterTest.counter, "MultiTxCounterTest stops after test.maxTotalTxs")
    } finally tools.foreach(_.system.terminate())
  }
}
