/*
 * Builds the Ada-denominated oracle balance ledger from the database, identity service, owner
 * lookup and table-name tag supplied by the traits this one must be mixed with.
 */
package sss.openstar.nodebuilder

import sss.openstar.balanceledger.OracleBalanceLedger
import sss.openstar.chains.Chains.GlobalChainIdBuilder
import sss.openstar.common.builders.KeyFactoryBuilder
import sss.openstar.db.Builder.RequireDb

trait CardanoBalanceLedgerBuilder extends RequireCardanoLedgerId {

  self: OracleLedgerOwnerLedgerBuilder
    with RequireDb
    with GlobalChainIdBuilder
    with IdentityServiceBuilder
    with AmountBuilderBuilder
    with GlobalTableNameTagBuilder
    with KeyFactoryBuilder =>

  /**
   * Being lazy, the ledger is built on first access, once the self-typed traits have been mixed in
   * and can supply its dependencies.
   */
  lazy val cardanoLedger = OracleBalanceLedger[Currencies.Ada](
    cardanoLedgerId,
    keysFactoryLookup,
    db,
    identityService,
    ownersLookup,
    globalTableNameTag
  )

}
