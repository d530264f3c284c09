/*
 * Covers client accounts held by a trustee, worked through the bridge with users who each start
 * with 10. A user sends coins to a trustee, who holds them as that user's client balance, moves
 * them between clients and pays them back. A host also charges API calls to its clients' accounts.
 */
package sss.openstar.node

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import sss.openstar.ui.rpc._
import TestNode._

class ClientAccountsTest {

  private def clientBal(sess: String, client: String) = await(bridge.clientBalance(ClientBalanceMessage(sess, client))).getValue

  @Test
  def trusteeHoldsPaymentForClientTransfersAndPaysItBack(): Unit = {
    val (alice, aSess) = newUser("alice")
    val (bob, bSess) = newUser("bob")
    val (carol, _) = newUser("carol")
    assertEquals(10L, balance(aSess))

    // Alice sends 6 to bob as trustee: her balance goes 10 to 4 and bob holds 6 for her.
    assertTrue(await(bridge.sendToTrustee(ToTrusteeMessage(aSess, 6, bob))).getValue)
    eventually(balance(aSess))(_ == 4L)
    assertEquals(6L, clientBal(bSess, alice))

    // Moving 2 of alice's client balance to carol leaves 4 and 2.
    assertTrue(await(bridge.transferBetweenClientAccounts(BetweenClientsTransferMessage(bSess, 2, alice, carol))).getValue)
    val listed = await(bridge.listClientBalances(ListClientBalancesMessage(bSess, 0, 10))).getValue.balances
    assertEquals(Map(alice -> 4L, carol -> 2L), listed.map(b => b.client -> b.balance).toMap)

    assertTrue(await(bridge.withdrawFromClientAccount(ClientWithdrawMessage(bSess, 4, alice))).getValue)
    assertEquals(0L, clientBal(bSess, alice))
    // Withdrawing alice's remaining 4 takes her client balance to 0 and her own balance from 4 to
    // 8.
    eventually(balance(aSess))(_ == 8L)

    // Carol's client account holds 2, so withdrawing 3 is a problem and leaves the 2 in place.
    val tooMuch = await(bridge.withdrawFromClientAccount(ClientWithdrawMessage(bSess, 3, carol)))
    assertTrue(tooMuch.either.isProblem, tooMuch.toString)
    assertEquals(2L, clientBal(bSess, carol))

    assertTrue(await(bridge.currencyWithdrawal(WithdrawCurrencyMessage(aSess, "to-bank", 5))).getValue)
    // A currency withdrawal of 5 takes alice from 8 to 3.
    eventually(balance(aSess))(_ == 3L)
  }

  @Test
  def apiServiceChargesAClientOfTheHost(): Unit = {
    val (alice, aSess) = newUser("client")
    val (proxy, pSess) = newUser("proxy")
    val (poor, poorSess) = newUser("poor")
    def secret(sess: String) = await(bridge.createIdentityBearerAttribute(SessId(sess))).getValue
    val (aSecret, pSecret, poorSecret) = (secret(aSess), secret(pSess), secret(poorSess))
    assertTrue(await(bridge.sendToTrustee(ToTrusteeMessage(aSess, 3, nodeId))).getValue)

    // Alice pays 3 into the host's trust first. The charge takes 1 from her, leaving 2, and
    // credits 1 to the proxy.
    val charged = await(bridge.chargeClientAccount(ChargeClientsAccountMessage(Some(ApiToken(proxy, pSecret)), Some(ApiToken(alice, aSecret)))))
    assertTrue(charged.getValue, charged.toString)
    assertEquals(2L, clientBal(host, alice))
    assertEquals(1L, clientBal(host, proxy))

    val unpaid = await(bridge.chargeClientAccount(ChargeClientsAccountMessage(Some(ApiToken(proxy, pSecret)), Some(ApiToken(poor, poorSecret)))))
    // The poor user has paid nothing to the host, so the charge fails with a problem naming that
    // client.
    assertTrue(unpaid.getProblem.msg.contains(s"client $poor"), unpaid.toString)
  }
}
