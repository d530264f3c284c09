/*
 * Lazily builds the Starz coinbase balance ledger from block chain settings, the database and
 * identity and key lookups, all supplied by the builders in the self-type.
 */
package sss.openstar.nodebuilder

import sss.openstar.balanceledger.{BalanceLedgerQuery, CoinbaseBalanceLedger}
import sss.openstar.chains.Chains
import sss.openstar.common.builders.KeyFactoryBuilder
import sss.openstar.contract.CoinbaseValidator
import sss.openstar.db.Builder
import sss.openstar.quorumledger.QuorumService

trait StarzBalanceLedgerBuilder extends RequireStarzBalanceLedgerId {

  self: NodeConfigBuilder
    with Builder.RequireDb
    with Chains.GlobalChainIdBuilder
    with GlobalTableNameTagBuilder
    with BlockChainBuilder
    with IdentityServiceBuilder
    with AmountBuilderBuilder
    with KeyFactoryBuilder =>

  import Currencies._

  private lazy val starzBalanceLedgerQuery: BalanceLedgerQuery[Starz] = starzBalanceLedger

  /**
   * Built on first access. The validator gets a function instead of a candidate list, so it reads
   * the quorum candidates from the database each time it calls it.
   */
  lazy val starzBalanceLedger = CoinbaseBalanceLedger[Starz](
    starzBalanceLedgerId,
    new CoinbaseValidator(
      nodeConfig.blockChainSettings.inflationRatePerBlock,
      nodeConfig.blockChainSettings.spendDelayBlocks,
      () => QuorumService.quorumService(globalChainId, db).candidates()),
    findPublicKeyFTxOpt,
    keysFactoryLookup,
  )
}
