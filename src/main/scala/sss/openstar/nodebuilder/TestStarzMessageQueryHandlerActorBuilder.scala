/*
 * Plugs the TestStarz balance ledger into the generic message query handler builder by supplying
 * its ledger id, balance query and host wallet. It follows the same pattern as the Starz variant
 * and uses the test ledger from TestBalanceLedgerBuilder.
 */
package sss.openstar.nodebuilder

import sss.openstar.account.NodeIdentity
import sss.openstar.balanceledger.BalanceLedgerQuery
import sss.openstar.chains.Chains
import sss.openstar.common.builders.{ConfigBuilder, CpuBoundExecutionContextBuilder, NodeIdentityBuilder}
import sss.openstar.db.Builder
import sss.openstar.ledger.LedgerId
import sss.openstar.wallet.UnlockedWallet

trait TestStarzMessageQueryHandlerActorBuilder extends MessageQueryHandlerActorBuilder[Currencies.TestStarz] {

  self: Builder.RequireDb
    with MessageEventBusBuilder
    with RequireActorContext
    with NodeIdentityBuilder
    with BlockChainBuilder
    with ConfigBuilder
    with IdentityServiceBuilder
    with RequireNetSend
    with WalletBuilder
    with ChargeHelperBuilder
    with Chains.GlobalChainIdBuilder
    with AllInOneLedgersLayer
    with TestBalanceLedgerBuilder
    with CpuBoundExecutionContextBuilder =>

  import Currencies._

  override def getLedgerId(): LedgerId = testBalanceLedgerId
  override def getBalanceLedgerQuery(): BalanceLedgerQuery[TestStarz] = testStarzBalanceLedger
  /**
   * Each call creates a new cache map; evTestStarz holds the one shared map.
   */
  def getTestStarzAtomicWalletCacheMap(): AtomicWalletCacheMap[TestStarz] = createAtomicWalletCacheMap
  /**
   * This is a def, so each call builds a fresh host wallet on the test ledger id.
   */
  override def getHostUnlockedWallet(): UnlockedWallet[TestStarz] = buildHostNodeUnlockedWallet(testBalanceLedgerId)

  /**
   * This is the implicit AtomicWalletCacheMap[TestStarz] for callers in scope, created once on
   * first use.
   */
  implicit lazy val evTestStarz: AtomicWalletCacheMap[TestStarz] = getTestStarzAtomicWalletCacheMap()
  /**
   * The function makes a new TestStarz wallet on each call, for the given identity.
   */
  lazy val buildTestStarzWallet: NodeIdentity => UnlockedWallet[TestStarz] = nId => buildUnlockedWallet[TestStarz](nId, ledgerId(TestStarz))
  /**
   * The host wallet is built once, on first access, and then reused.
   */
  lazy val unlockedApiHostWallet: UnlockedWallet[TestStarz] = buildHostNodeUnlockedWallet[TestStarz](ledgerId(TestStarz))

}
