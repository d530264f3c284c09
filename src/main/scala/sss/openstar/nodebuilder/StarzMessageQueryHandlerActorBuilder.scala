/*
 * Plugs the Starz balance ledger into the generic message query handler builder by supplying its
 * ledger id, balance query and host wallet. It also exposes a shared wallet cache map, a
 * per-identity wallet factory and an API host wallet, all built on first access.
 */
package sss.openstar.nodebuilder

import sss.openstar.account.NodeIdentity
import sss.openstar.balanceledger.BalanceLedgerQuery
import sss.openstar.chains.Chains
import sss.openstar.common.builders.{ConfigBuilder, CpuBoundExecutionContextBuilder, NodeIdentityBuilder}
import sss.openstar.db.Builder
import sss.openstar.ledger.LedgerId
import sss.openstar.wallet.UnlockedWallet

trait StarzMessageQueryHandlerActorBuilder extends MessageQueryHandlerActorBuilder[Currencies.Starz] {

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
    with StarzBalanceLedgerBuilder
    with CpuBoundExecutionContextBuilder =>

  import Currencies._

  override def getLedgerId(): LedgerId = starzBalanceLedgerId
  /**
   * The ledger serves the handler through its query interface.
   */
  override def getBalanceLedgerQuery(): BalanceLedgerQuery[Starz] = starzBalanceLedger
  /**
   * Because this is a def, each call creates a new cache map; evStarz keeps the single shared one.
   */
  def getStarzAtomicWalletCacheMap(): AtomicWalletCacheMap[Starz] = createAtomicWalletCacheMap
  /**
   * This is a def, so each call builds a new host wallet; unlockedApiHostWallet builds one once
   * and keeps it.
   */
  override def getHostUnlockedWallet(): UnlockedWallet[Starz] = buildHostNodeUnlockedWallet(starzBalanceLedgerId)

  /**
   * Being implicit, this single map is supplied to any call in scope that needs an implicit
   * AtomicWalletCacheMap[Starz].
   */
  implicit lazy val evStarz: AtomicWalletCacheMap[Starz] = getStarzAtomicWalletCacheMap()
  /**
   * The function builds a new wallet on each call, keyed by the given identity and the Starz
   * ledger id.
   */
  lazy val buildStarzWallet: NodeIdentity => UnlockedWallet[Starz] = nId => buildUnlockedWallet[Starz](nId, ledgerId(Starz))
  lazy val unlockedApiHostWallet: UnlockedWallet[Starz] = buildHostNodeUnlockedWallet[Starz](ledgerId(Starz))

}
