/*
 * Provides cake-pattern pieces of node construction. Require traits declare a dependency, Builder
 * traits supply it as a lazy val, and self types state which other pieces must be mixed in beside
 * each builder. Lazy vals let the pieces refer to each other in any order within the final class,
 * as long as their first uses form no cycle. Together they build the event bus, the identity
 * service, all ledgers, the local chain, wallets cached per identity and the charge helper.
 */
package sss.openstar.nodebuilder

import akka.actor.ActorContext
import sss.openstar.{Currency, UniqueNodeIdentifier}
import sss.openstar.account.NodeIdentity
import sss.openstar.balanceledger.BalanceLedgerQuery
import sss.openstar.chains.Chains.GlobalChainIdBuilder
import sss.openstar.chains.LocalChain
import sss.openstar.common.builders.{ConfigBuilder, CpuBoundExecutionContextBuilder, KeyFactoryBuilder, NodeIdTagBuilder, NodeIdentityBuilder}
import sss.openstar.contacts.ContactService
import sss.openstar.controller.{ChargeHelper, Send}
import sss.openstar.counterledger.CounterLedger
import sss.openstar.db.Builder.RequireDb
import sss.openstar.identityledger.{IdentityLedger, IdentityService}
import sss.openstar.ledger.{Ledger, LedgerId}
import sss.openstar.ledger.Signatures.FindPublicKeyFTxOpt
import sss.openstar.network.MessageEventBus
import sss.openstar.quorumledger.{QuorumLedger, QuorumService}
import sss.openstar.systemledger.{SystemLedger, SystemService}
import sss.openstar.tools.SendTxSupport.SendTx
import sss.openstar.wallet.{UnlockedWallet, Wallet}

import scala.collection.concurrent.TrieMap
import scala.jdk.CollectionConverters._
import scala.reflect.runtime.universe.TypeTag

trait RequireActorContext {
  implicit def actorContext: ActorContext
}

trait RequireMessageEventBus {
  implicit def messageEventBus: MessageEventBus
}

trait MessageEventBusBuilder extends RequireMessageEventBus {
  self: RequireActorContext =>
  /**
   * Built with the given actor context, so the bus's subscriber-watching actor becomes a child of
   * that actor.
   */
  implicit lazy val messageEventBus: MessageEventBus = new MessageEventBus()(actorContext)
}

trait RequireNetSend {
  implicit def send: Send
}

trait RequireCardanoLedgerId {
  def cardanoLedgerId: LedgerId
}

trait RequireStarzBalanceLedgerId {
  def starzBalanceLedgerId: LedgerId
}

trait GlobalTableNameTagBuilder {
  self: GlobalChainIdBuilder =>
  /**
   * For example, global chain id 1 gives chain1.
   */
  lazy val globalTableNameTag: String = s"chain$globalChainId"
}

trait IdentityServiceBuilder {
  self: RequireDb with KeyFactoryBuilder =>
  implicit lazy val identityService: IdentityService = new IdentityService()(db, keysFactoryLookup)
  lazy val findPublicKeyFTxOpt: FindPublicKeyFTxOpt = identityService.findPublicKeyFTxOpt
}

/** This node and config `identityLedgerOwners` may claim identities and issue on the oracle ledger. */
trait OracleLedgerOwnerLedgerBuilder {
  self: ConfigBuilder with NodeIdTagBuilder =>
  lazy val identityLedgerOwners: Set[UniqueNodeIdentifier] =
    // The node's own id is always added, so the set is never empty, even with an empty config
    // list; duplicates collapse in the set.
    config.getStringList("identityLedgerOwners").asScala.toSet + nodeIdTag.nodeId
  lazy val ownersLookup: () => Set[UniqueNodeIdentifier] = () => identityLedgerOwners
  lazy val toIdentityLedgerOwner: NodeIdentity => Option[NodeIdentity] =
    // Gives Some(n) only when n's id is an owner, otherwise None.
    n => Option.when(identityLedgerOwners.contains(n.id))(n)
}

/** Every ledger of this node's chain. */
trait AllInOneLedgersLayer extends RequireStarzBalanceLedgerId with RequireCardanoLedgerId {
  self: RequireDb with GlobalChainIdBuilder with KeyFactoryBuilder with NodeIdTagBuilder with IdentityServiceBuilder
    with OracleLedgerOwnerLedgerBuilder with StarzBalanceLedgerBuilder with TestBalanceLedgerBuilder
    with CardanoBalanceLedgerBuilder with CpuBoundExecutionContextBuilder =>

  /**
   * Fixed ids: Starz balance 10, Cardano 11 and the counter ledger 30.
   */
  lazy val starzBalanceLedgerId: LedgerId = LedgerId(10)
  lazy val cardanoLedgerId: LedgerId = LedgerId(11)
  lazy val counterLedgerId: LedgerId = LedgerId(30)

  /**
   * Only the two currency objects are matched; any other Currency value throws a MatchError.
   */
  def ledgerId(c: Currency): LedgerId = c match {
    case Currencies.Starz => starzBalanceLedgerId
    case Currencies.TestStarz => testBalanceLedgerId
  }

  implicit lazy val quorumService: QuorumService = QuorumService.quorumService(globalChainId, db)
  /**
   * The candidates are read through a function on each use, so the system service sees the current
   * quorum.
   */
  lazy val systemService: SystemService = new SystemService(() => quorumService.candidates())(db, cpuOnlyEc)
  lazy val counterLedger: CounterLedger = new CounterLedger(counterLedgerId, nodeIdTag.nodeId)

  /**
   * Holds only the balance ledgers that wallets query, under the same ids they have in ledgers
   * below.
   */
  lazy val balanceLedgers: Map[LedgerId, BalanceLedgerQuery[_ <: Currency]] = Map(
    starzBalanceLedgerId -> starzBalanceLedger,
    testBalanceLedgerId -> testStarzBalanceLedger,
    cardanoLedgerId -> cardanoLedger)

  lazy val ledgers: Map[LedgerId, Ledger] = Map(
    IdentityLedger.ledgerId -> new IdentityLedger(identityLedgerOwners, identityService)(keysFactoryLookup),
    SystemLedger.ledgerId -> new SystemLedger(systemService, identityService)(keysFactoryLookup),
    QuorumLedger.ledgerId -> new QuorumLedger(quorumService, identityService)(keysFactoryLookup),
    counterLedgerId -> counterLedger,
    starzBalanceLedgerId -> starzBalanceLedger,
    testBalanceLedgerId -> testStarzBalanceLedger,
    cardanoLedgerId -> cardanoLedger)
}

/** This node's own chain over all the ledgers; txs are sent to it. */
trait BlockChainBuilder {
  self: RequireDb with GlobalChainIdBuilder with AllInOneLedgersLayer with RequireMessageEventBus
    with CpuBoundExecutionContextBuilder =>

  /**
   * Events from the chain are published on the message event bus.
   */
  lazy val chain: LocalChain = new LocalChain(ledgers, messageEventBus.publish)
  /**
   * Reads the chain on every call, which is why other builders pass it on as a function rather
   * than a value.
   */
  def currentBlockHeight(): Long = chain.currentHeight
  implicit lazy val sendTx: SendTx = SendTx(chain)
}

trait WalletBuilder {
  self: RequireDb with NodeIdentityBuilder with BlockChainBuilder with AllInOneLedgersLayer with AmountBuilderBuilder
    with RequireMessageEventBus with CpuBoundExecutionContextBuilder =>

  def createAtomicWalletCacheMap[C <: Currency]: AtomicWalletCacheMap[C] = TrieMap.empty

  /** One wallet per owner and currency, so outputs held by one tx aren't spent by another. */
  def buildUnlockedWallet[C <: Currency : TypeTag](nId: NodeIdentity, ledgerId: LedgerId)
                                                 (implicit cache: AtomicWalletCacheMap[C]): UnlockedWallet[C] = {
    // getOrElseUpdate takes its value by name, so a new Wallet is built only when the cache has
    // none for this id. An id missing from balanceLedgers throws NoSuchElementException, and the
    // cast to C is unchecked.
    val w = cache.getOrElseUpdate(nId.id, new Wallet[C](nId.id,
      balanceLedgers(ledgerId).asInstanceOf[BalanceLedgerQuery[C]], () => currentBlockHeight()))
    // Each call wraps the cached Wallet in a new UnlockedWallet for the given identity.
    new UnlockedWallet[C](nId, w, messageEventBus.publish)
  }

  def buildHostNodeUnlockedWallet[C <: Currency : TypeTag](ledgerId: LedgerId)
                                                         (implicit cache: AtomicWalletCacheMap[C]): UnlockedWallet[C] =
    buildUnlockedWallet[C](nodeIdentity, ledgerId)
}

trait ChargeHelperBuilder {
  self: RequireDb with ConfigBuilder with IdentityServiceBuilder =>
  implicit lazy val contactService: ContactService = new ContactService()
  implicit lazy val chargeHelper: ChargeHelper =
    // The potential providers come from the config list potentialProviders; the set drops repeated
    // names.
    new ChargeHelper(config.getStringList("potentialProviders").asScala.toSet)(identityService, contactService)
}

/** Builds the handler of message-store queries for one ledger, from its balance query and the host wallet. */
trait MessageQueryHandlerActorBuilder[C <: Currency] {
  /**
   * The ledger, balance query and host wallet are all of the same currency C, so the built handler
   * works in one currency.
   */
  def getLedgerId(): LedgerId
  def getBalanceLedgerQuery(): BalanceLedgerQuery[C]
  def getHostUnlockedWallet(): UnlockedWallet[C]
}
