/*
 * Tests provider and paywall settings over the bridge. The host's provider charge of 7 is read
 * back, appears among the registered providers, and is added to the cost of contacting a user who
 * takes the host as provider. The finally clears the charge, so later tests on the shared node see
 * none. Paywall categories are set, listed and deleted.
 */
package sss.openstar.node

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import sss.openstar.ui.rpc._
import TestNode._

class ProvidersTest {

  @Test
  def providerChargesListsAndCostToContact(): Unit = {
    val (a, aSess) = newUser("pa")
    val (b, bSess) = newUser("pb")
    try {
      assertEquals(Some(7L), await(bridge.setProviderCharge(SetProviderMessage(host, Some(7L)))).getValue.charge)
      assertEquals(Some(7L), await(bridge.getProviderCharge(SessId(host))).getValue.charge)
      // Reading a provider charge for an ordinary user's session gives no value.
      assertFalse(await(bridge.getProviderCharge(SessId(aSess))).either.isValue, "a user is no provider")
      val registered = await(bridge.listRegisteredProviders(PageParam(None, 0, 100))).getValue.providers
      assertTrue(registered.contains(RegisteredProvider(nodeId, 7L)), registered.toString)

      // Contacting b costs 0 until b adds the host as provider, then the host's 7.
      assertEquals(0L, await(bridge.costToContact(CostToContactMessage(aSess, b))).getValue)
      assertTrue(await(bridge.addProvider(ProviderMessage(bSess, nodeId))).getValue)
      assertEquals(Seq(RegisteredProvider(nodeId, 7L)), await(bridge.listProviders(SessId(bSess))).getValue.providers)
      assertEquals(7L, await(bridge.costToContact(CostToContactMessage(aSess, b))).getValue)

      assertTrue(await(bridge.removeProvider(ProviderMessage(bSess, nodeId))).getValue)
      assertEquals(Seq(), await(bridge.listProviders(SessId(bSess))).getValue.providers)
    } finally await(bridge.setProviderCharge(SetProviderMessage(host, None)))
    // After the finally, the host's charge reads back as None.
    assertEquals(None, await(bridge.getProviderCharge(SessId(host))).getValue.charge)
  }

  @Test
  def paywallCategoriesSetListDelete(): Unit = {
    val (_, sess) = newUser("pw")
    def list = await(bridge.listPaywallCategories(SessId(sess))).getValue.categories
    assertTrue(await(bridge.setPaywallCategory(SetPaywallCategoryMessage(sess, Some(PaywallCategory("friends", 5))))).getValue)
    assertTrue(list.contains(PaywallCategory("friends", 5)), list.toString)
    assertTrue(await(bridge.deletePaywallCategory(DeletePaywallCategoryMessage(sess, "friends"))).getValue)
    assertFalse(list.exists(_.category == "friends"), list.toString)
  }
}
