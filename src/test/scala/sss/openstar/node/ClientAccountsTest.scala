package sss.openstar.node

import akka.stream.scaladsl.Sink
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import sss.openstar.ui.rpc._
import TestNode._

/** Users of the shared node for the client-account, attribute and system-update tests. */
object AccountUsers {
  val password = "Passw0rd!x"

  /** The node's own session (the node is funded once the bridge answers). */
  lazy val host: String = loginNode()

  /** A new user with a session (and the host's welcome coins). */
  def newUser(prefix: String): (String, String) = {
    val name = newName(prefix)
    val sess = s"s-$name"
    val r = await(bridge.createUser(CreateUserMessage(sess, name, password, password)))
    assertEquals(sess, r.getValue, r.toString)
    (name, sess)
  }

  /** A session of an identity logged in with its key file and password. */
  def login(user: String, phrase: String, client: BridgeServiceClient): String = {
    val sess = newName("sess")
    val r = await(client.login(LoginMessage(sess, user, "defaultTag", "EncryptedKeyFileAccountSigner", Some(phrase)))
      .runWith(Sink.head)(akka.stream.Materializer(system)))
    assertEquals(sess, r.getSessId, r.toString)
    sess
  }

  def balance(sess: String): Long = await(bridge.balance(SessId(sess))).getValue

  /** Waits until the balance is the expected one, then returns it. */
  def balanceBecomes(sess: String, expected: Long): Long = {
    val deadline = System.currentTimeMillis() + 20000
    while (balance(sess) != expected && System.currentTimeMillis() < deadline) Thread.sleep(200)
    balance(sess)
  }
}

class ClientAccountsTest {
  import AccountUsers._

  private def clientBal(sess: String, client: String) = await(bridge.clientBalance(ClientBalanceMessage(sess, client))).getValue

  @Test
  def trusteeHoldsPaymentForClientTransfersAndPaysItBack(): Unit = {
    val (alice, aSess) = newUser("alice")
    val (bob, bSess) = newUser("bob")
    val (carol, _) = newUser("carol")
    val start = balanceBecomes(aSess, 10)
    assertEquals(10L, start)

    assertTrue(await(bridge.sendToTrustee(ToTrusteeMessage(aSess, 6, bob))).getValue)
    assertEquals(4L, balanceBecomes(aSess, 4))
    assertEquals(6L, clientBal(bSess, alice))

    assertTrue(await(bridge.transferBetweenClientAccounts(BetweenClientsTransferMessage(bSess, 2, alice, carol))).getValue)
    val listed = await(bridge.listClientBalances(ListClientBalancesMessage(bSess, 0, 10))).getValue.balances
    assertEquals(Map(alice -> 4L, carol -> 2L), listed.map(b => b.client -> b.balance).toMap)

    assertTrue(await(bridge.withdrawFromClientAccount(ClientWithdrawMessage(bSess, 4, alice))).getValue)
    assertEquals(0L, clientBal(bSess, alice))
    assertEquals(8L, balanceBecomes(aSess, 8))

    val tooMuch = await(bridge.withdrawFromClientAccount(ClientWithdrawMessage(bSess, 3, carol)))
    assertTrue(tooMuch.either.isProblem, tooMuch.toString)
    assertEquals(2L, clientBal(bSess, carol))

    assertTrue(await(bridge.currencyWithdrawal(WithdrawCurrencyMessage(aSess, "to-bank", 5))).getValue)
    assertEquals(3L, balanceBecomes(aSess, 3))
  }

  @Test
  def apiServiceChargesAClientOfTheHost(): Unit = {
    val (alice, aSess) = newUser("client")
    val (proxy, pSess) = newUser("proxy")
    val (poor, poorSess) = newUser("poor")
    def secret(sess: String) = await(bridge.createIdentityBearerAttribute(SessId(sess))).getValue
    val (aSecret, pSecret, poorSecret) = (secret(aSess), secret(pSess), secret(poorSess))
    balanceBecomes(aSess, 10)
    assertTrue(await(bridge.sendToTrustee(ToTrusteeMessage(aSess, 3, nodeId))).getValue)

    val charged = await(bridge.chargeClientAccount(ChargeClientsAccountMessage(Some(ApiToken(proxy, pSecret)), Some(ApiToken(alice, aSecret)))))
    assertTrue(charged.getValue, charged.toString)
    assertEquals(2L, clientBal(host, alice))
    assertEquals(1L, clientBal(host, proxy))

    val unpaid = await(bridge.chargeClientAccount(ChargeClientsAccountMessage(Some(ApiToken(proxy, pSecret)), Some(ApiToken(poor, poorSecret)))))
    assertTrue(unpaid.getProblem.msg.contains(s"client $poor"), unpaid.toString)
  }
}
