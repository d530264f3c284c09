/*
 * Lazily builds a TestStarz balance ledger under its own ledger id, taken from the test balance
 * ledger message key.
 */
package sss.openstar.nodebuilder

import sss.openstar.MessageKeys
import sss.openstar.balanceledger.TestBalanceLedger
import sss.openstar.chains.Chains
import sss.openstar.common.builders.KeyFactoryBuilder
import sss.openstar.db.Builder
import sss.openstar.ledger.LedgerId

trait TestBalanceLedgerBuilder  {

  self: NodeConfigBuilder
    with Builder.RequireDb
    with Chains.GlobalChainIdBuilder
    with GlobalTableNameTagBuilder
    with BlockChainBuilder
    with IdentityServiceBuilder
    with AmountBuilderBuilder
    with KeyFactoryBuilder =>

  import Currencies._

  lazy val testBalanceLedgerId: LedgerId = LedgerId(MessageKeys.TestBalanceLedger)

  /**
   * Unlike the Starz ledger, this one takes no coinbase validator, only the public key and key
   * factory lookups.
   */
  lazy val testStarzBalanceLedger = TestBalanceLedger[TestStarz](testBalanceLedgerId, findPublicKeyFTxOpt, keysFactoryLookup)
}
