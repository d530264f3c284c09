/*
 * Starts a single node inside an Akka actor system: Main loads the settings and creates the node
 * actor. The actor's preStart starts the chain, claims the node's identity and quorum seat on
 * first run, and starts the tracking, push, download and inbox actors. It then starts the HTTP and
 * gRPC servers and finally the startup hooks. When the hooks finish, the node may start a test
 * tool, and once the tool's children answer it publishes Synchronized and HookDone on the bus.
 * Almost every dependency comes from lazily built mixins, so its first use decides when it is
 * built.
 */
package sss.openstar.nodebuilder

import java.io.File

import akka.actor.{Actor, ActorContext, ActorIdentity, ActorLogging, ActorRef, ActorSystem, Identify, Props}
import akka.grpc.scaladsl.ServiceHandler
import akka.http.scaladsl.Http
import com.typesafe.config.{Config, ConfigFactory}
import iog.psg.client.messagesigning.ThirdPartyMessageSigningClient.ThirdPartyDetails
import nl.martijndwars.webpush.PushService
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.handler.ContextHandlerCollection
import sss.ancillary.Serialize.Serializer
import sss.ancillary.FutureOps.AwaitResult
import sss.ancillary.{DynConfig, ServerConfig, ServerLauncher}
import sss.openstar.StartupHooks.{DoNextHook, HookDone, NextHook, terminatingHook}
import sss.openstar.account._
import sss.openstar.account.impl.authplus.{AuthPlusAccountSignerCreator, AuthPlusSignerFactory, RemoteKeyApi}
import sss.openstar.account.impl.webauthn.{WebAuthnAccountSignerCreator, WebAuthnSignatures, WebAuthnSignerFactory}
import sss.openstar.account.impl.{EncryptedKeyFileAccountSignerCreator, EncryptedKeyFileSignerFactory}
import sss.openstar.balanceledger.{BalanceLedgerQuery, UtxoChanges}
import sss.openstar.block.Synchronized
import sss.openstar.chains.Chains.{GlobalChainIdBuilder, GlobalChainIdMask}
import sss.openstar.common.builders._
import sss.openstar.common.users.UserDirectory
import sss.openstar.console.{ClaimServlet, ConsoleServlet}
import sss.openstar.controller.{ApiHostHelper, Send, SendMessage, Utils}
import sss.openstar.crypto.ECEncryption.CreateNewLocalKeySign
import sss.openstar.crypto.keypairs.Curve25519AccountKeys
import sss.openstar.html5push.{Html5Push, Html5PushActor, Subscriptions}
import sss.openstar.identityledger.{AttachmentsBaseUrlAttribute, Claim0, LedgerSignatures}
import sss.openstar.message._
import sss.openstar.message.MessagePaywall.MessagePaywallGenerator
import sss.openstar.network.{NetworkInterface, UPnP}
import sss.openstar.nodebuilder.Currencies.{Starz, TestStarz}
import sss.openstar.quorumledger.{AddNodeId, AddNodeToBytes, QuorumLedger}
import sss.openstar.rpc.{AuthPlusRpcImpl, RpcBridgeImpl, SignerRpcImpl, UserSessionFactory}
import sss.openstar.startuphooks.{SetAttachmentBaseUrl, SetProviderChargeHook, TestFund}
import sss.openstar.test._
import sss.openstar.ui.rpc.{AuthPlusServiceHandler, BridgeServiceHandler, SignerServiceHandler}
import sss.openstar.wallet.{UnlockedWallet, UtxoTracker}
import sss.openstar.wallet.UtxoTracker.TrackWallet
import sss.openstar.{BusEvent, Currency, UniqueNodeIdentifier}

import scala.reflect.runtime.universe.typeTag

/** Starts a node: `Main [settings file]`, the settings falling back to the shipped application.conf. */
object Main {
  def main(args: Array[String]): Unit = {
    // With a file argument, the file's settings win over the application.conf resource.
    // ConfigFactory.load also resolves substitutions and applies system property overrides.
    val conf = args.headOption.fold(ConfigFactory.load())(f =>
      ConfigFactory.load(ConfigFactory.parseFile(new File(f)).withFallback(ConfigFactory.parseResources("application.conf"))))
    start(conf)
  }

  def start(conf: Config): ActorSystem = {
    val system = ActorSystem("openstar", conf)
    // Any currency setting other than Starz starts a test-currency node.
    system.actorOf(if (conf.getString("currency") == "Starz") Props(new StarzNode(conf)) else Props(new TestStarzNode(conf)), "node")
    system
  }
}

class StarzNode(conf: Config) extends Node[Starz](conf) with StarzMessageQueryHandlerActorBuilder {
  lazy val buildBaseWallet: NodeIdentity => UnlockedWallet[Starz] = buildStarzWallet
}

class TestStarzNode(conf: Config) extends Node[TestStarz](conf) with TestStarzMessageQueryHandlerActorBuilder {
  lazy val buildBaseWallet: NodeIdentity => UnlockedWallet[TestStarz] = buildTestStarzWallet
}

/** Runs the startup hooks in turn; the last one tells the node. */
class StartupHooksActor(first: NextHook) extends Actor {
  /**
   * The first hook is given this actor and its context and returns the behaviour for its step.
   */
  override def receive: Receive = first(self, context)
}

/**
 * The node: its database, identity, ledgers and chain, actors, startup hooks and servers. Built as an
 * actor because the message handling actors are its children.
 */
abstract class Node[C <: Currency](conf: Config) extends Actor with ActorLogging
  with ConfigBuilder with NodeConfigBuilder with DbBuilder with CpuBoundExecutionContextBuilder with IOExecutionContextBuilder
  with NodeIdTagBuilder with NodeIdentityBuilder with KeyFactoryBuilder with GlobalChainIdBuilder with GlobalTableNameTagBuilder
  with RequireActorContext with MessageEventBusBuilder with RequireNetSend with IdentityServiceBuilder
  with OracleLedgerOwnerLedgerBuilder with AmountBuilderBuilder with StarzBalanceLedgerBuilder with TestBalanceLedgerBuilder
  with CardanoBalanceLedgerBuilder with AllInOneLedgersLayer with BlockChainBuilder with WalletBuilder with ChargeHelperBuilder
  with UtxoMonitorBuilder with RequireGetProviderPrefix with AttachmentsServiceBuilder {

  def buildBaseWallet: NodeIdentity => UnlockedWallet[C]
  def unlockedApiHostWallet: UnlockedWallet[C]
  def getBalanceLedgerQuery(): BalanceLedgerQuery[C]

  override lazy val config: Config = conf
  /**
   * A def over Actor.context, so it is valid only on the actor's own thread, as in preStart or
   * receive.
   */
  implicit def actorContext: ActorContext = context
  implicit lazy val system: ActorSystem = context.system
  /**
   * For example, globalChainId = 1 in the settings gives the mask byte 1.
   */
  implicit lazy val globalChainId: GlobalChainIdMask = config.getInt("globalChainId").toByte

  lazy val keyPersister = new KeyPersister(new File(config.getString("datafolder"), "keys"), keysFactoryLookup)
  implicit lazy val defaultAccountKeysFactory: AccountKeysFactory = Curve25519AccountKeys
  implicit lazy val createNewCryptoKeys: CreateNewLocalKeySign = keyType => keysFactoryLookup(keyType)
  lazy val users = new UserDirectory(keyPersister)
  lazy val webAuthnSigs = new WebAuthnSignatures(config.getLong("webAuthnSigDelayToleranceMs"))
  lazy val remoteKeyApi = new RemoteKeyApi(ThirdPartyDetails(config.getString("authPlus.thirdPartyId")), config.getString("authPlus.sourceUrl"))
  implicit lazy val signerFactory: SignerFactory = SignerFactory(
    EncryptedKeyFileSignerFactory(new EncryptedKeyFileAccountSignerCreator(keyPersister, keysFactoryLookup)),
    WebAuthnSignerFactory(new WebAuthnAccountSignerCreator(webAuthnSigs)),
    AuthPlusSignerFactory(new AuthPlusAccountSignerCreator(keysFactoryLookup, remoteKeyApi)))
  implicit lazy val nodeIdentityManager: NodeIdentityManager =
    new NodeIdentityManager(keyPersister, defaultAccountKeysFactory, signerFactory, id => identityService.signerDetails(id))

  /**
   * A strict val holding a function, so identityService is touched only when a prefix is looked
   * up. It gives None when the provider has no attachments base URL attribute.
   */
  override val getProviderPrefix: UniqueNodeIdentifier => Option[String] =
    provider => identityService.listAttributes(provider).collectFirst { case AttachmentsBaseUrlAttribute(url) => url }

  /** Single node: every identity is reached through this node, so messages are delivered on its own bus. */
  implicit lazy val send: Send = new Send {
    // Every recipient is reached through this node. BusEvent payloads are published locally
    // whatever msgCode and to are; any other payload is only logged.
    override def apply[T](msgCode: Byte, payload: T, to: Set[UniqueNodeIdentifier])
                         (implicit serializer: Serializer[T], chainId: GlobalChainIdMask): Unit = payload match {
      case e: BusEvent => messageEventBus.publish(e)
      case other => log.warning(s"Message $msgCode for ${to.mkString(",")} not delivered: $other")
    }
  }

  implicit lazy val subscriptions: Subscriptions = new Subscriptions()
  implicit lazy val persistCache: MessageDownloadPersistCache = new MessageDownloadPersistCache()
  implicit lazy val outgoingMessageProcessorUtil: OutgoingMessageProcessorUtil =
    new OutgoingMessageProcessorUtil(db, contactService, messageEventBus, identityService, utxoWatch)
  /**
   * The height is passed as a function, so each submission reads the current height.
   */
  implicit lazy val submitMessage: SendMessage.SubmitMessage = new SendMessage(() => currentBlockHeight(),
    chargeHelper.getIdentitiesProviderCharge, chargeHelper.getPaywallChargeFromTo).sendToRecipients
  implicit lazy val paywallGenerator: MessagePaywallGenerator[C] = MessagePaywall(getBalanceLedgerQuery())
  implicit lazy val apiHostHelper: ApiHostHelper[C] = new ApiHostHelper[C](unlockedApiHostWallet)

  /**
   * Lazy, so it is created as this actor's child on its first use, in preStart through the inbox
   * setup.
   */
  lazy val inBoxGroup: ActorRef = MessageInBoxActorGroup()
  lazy val httpConfig: ServerConfig = DynConfig[ServerConfig](config.getConfig("httpServerConfig"))
  /**
   * Held so that postStop can stop the server.
   */
  private var httpServer: Option[Server] = None

  override def preStart(): Unit = {
    // The chain must be running before the identity claim and quorum join below, which send txs
    // and wait for them to commit.
    chain.start()
    claimOwnIdentity()
    joinOwnQuorum()
    // The tracker publishes through the bus and receives TrackWallet and UtxoChanges events from
    // it.
    val tracker = context.actorOf(UtxoTracker.props(messageEventBus.publish), "UtxoTracker")
    messageEventBus.subscribe(classOf[TrackWallet], tracker)
    messageEventBus.subscribe(classOf[UtxoChanges], tracker)
    UtxoMonitorActor(utxoMonitor)
    Html5PushActor(Html5PushActor.props(new Html5Push(new PushService(), subscriptions), messageEventBus))
    MessageDownloadActor(persistCache)
    // Starts the inbox for the node's own API host wallet.
    MessageHandlingActors.addMessageHandlingActors(unlockedApiHostWallet, nodeIdentity, inBoxGroup)
    startHttp()
    startGrpc()
    // The hooks start last, after both servers are up.
    startHooks()
  }

  override def postStop(): Unit = {
    // The server stops before the database closes.
    httpServer.foreach(_.stop())
    db.close()
  }

  override def receive: Receive = {
    // Sent when the hooks finish. Without a test tool, HookDone is published at once. Otherwise
    // the node asks the tool to identify itself and waits for its answer.
    case HookDone => startTool().fold(messageEventBus.publish(HookDone))(_ ! Identify("tool"))
    // The tool has started; its children (ClaimUsersActor) subscribe in their own preStart, so ask them too.
    case ActorIdentity("tool", Some(tool)) => context.actorSelection(tool.path / "*") ! Identify("children")
    // The tool and its first child have subscribed: tell them the chain is ready and the hooks are done.
    case ActorIdentity("children", _) =>
      // This case matches any reply, with or without an actor, and each reply publishes both
      // events.
      messageEventBus.publish(Synchronized(globalChainId))
      messageEventBus.publish(HookDone)
  }

  /** The node claims its own identity on its identity ledger at its first start. */
  private def claimOwnIdentity(): Unit = if (identityService.accountOpt(nodeIdentity.id, nodeIdentity.tag).isEmpty) {
    // The node's own id fills both id arguments, with its public key, the descriptor of its
    // default key type and its tag.
    val tx = Claim0(nodeIdentity.id, nodeIdentity.id, nodeIdentity.publicKey,
      EncryptedKeyFileAccountSignerCreator.descriptor(nodeIdentity.defaultKeyType), nodeIdentity.tag)
    // await blocks the actor thread until the tx commits, so preStart goes on only after the
    // identity exists.
    Utils.simplySignedIdentityLedgerItem(nodeIdentity, tx).flatMap(sendTx(_).whenCommitted).await()
    log.info(s"Claimed ${nodeIdentity.id}")
  }

  /** The node is the quorum of its own chain: it joins it at its first start. */
  private def joinOwnQuorum(): Unit = if (quorumService.candidates().isEmpty) {
    val item = LedgerSignatures.signedItem(QuorumLedger.ledgerId, nodeIdentity, AddNodeId(nodeIdentity.id).toBytes)
    // Waits for the commit in the same blocking way as the identity claim.
    item.flatMap(sendTx(_).whenCommitted).await()
  }

  private def startHttp(): Unit = {
    val handlers = new ContextHandlerCollection()
    // The attachments servlet brings its own handler. The console always gets an identity, because
    // toIdentityLedgerOwner accepts this node's own id.
    handlers.setHandlers(Array(remoteAttachmentsServlet.toHandler,
      servletHandler("/console", new ConsoleServlet(toIdentityLedgerOwner(nodeIdentity), defaultAccountKeysFactory.keysType)),
      servletHandler("/claim", new ClaimServlet(unlockedApiHostWallet, identityService))))
    val s = ServerLauncher(handlers)(httpConfig)
    s.start()
    httpServer = Some(s)
  }

  private def startGrpc(): Unit = {
    val rpcBridge = new RpcBridgeImpl[C](config.getString("claimUrl"), systemService, () => currentBlockHeight(),
      buildBaseWallet, toIdentityLedgerOwner, users, nodeIdentity, config.getString("welcomeMessage"),
      config.getLong("welcomeAmount"), new UserSessionFactory[C], cpuOnlyEc, inBoxGroup, keyPersister, remoteKeyApi, webAuthnSigs)
    // Each request goes to the first of the three services that handles it; requests none of them
    // handles get not-found.
    val handler = ServiceHandler.concatOrNotFound(BridgeServiceHandler.partial(rpcBridge),
      SignerServiceHandler.partial(new SignerRpcImpl()), AuthPlusServiceHandler.partial(new AuthPlusRpcImpl(remoteKeyApi)))
    val bound = Http().newServerAt(config.getString("grpc.host"), config.getInt("grpc.port")).bind(handler)
    // await blocks until the bind completes and throws if binding fails.
    log.info(s"gRPC bound at ${bound.await().localAddress}")
  }

  private def startHooks(): Unit = {
    // Without test.fund, the chain ends right after the attachment URL hook.
    val testFund: NextHook = if (!config.hasPath("test.fund")) terminatingHook
    else new TestFund(terminatingHook, config.getString("test.fund"))(sendTx, nodeIdentity).testFundReceive
    val setUrl = new SetAttachmentBaseUrl(nodeIdentity, httpConfig, new NetworkInterface(config.getConfig("network")),
      config, UPnP(config), testFund)
    val setCharge = new SetProviderChargeHook(chargeHelper, config, nodeIdentity, setUrl.setAttachmentUrl)
    // The hooks are chained backwards, so they run as provider charge, then attachment base URL,
    // then the test fund if set, then the terminating hook. DoNextHook starts the first one.
    context.actorOf(Props(new StartupHooksActor(setCharge.setProviderChargeHook)), "StartupHooks") ! DoNextHook
  }

  /**
   * Gives None unless test.tool is set; when it is, all tool settings are read from the test
   * section.
   */
  private def startTool(): Option[ActorRef] = Option.when(config.hasPath("test.tool"))(config.getConfig("test")).map { t =>
    val maxInProgress = t.getInt("maxInProgress")
    // Lazy with its own cache, so only tools that use it build wallets, and those wallets are kept
    // apart from the node's other wallet caches.
    lazy val testWallets: NodeIdentity => UnlockedWallet[TestStarz] = {
      val cache = createAtomicWalletCacheMap[TestStarz]
      n => buildUnlockedWallet[TestStarz](n, testBalanceLedgerId)(typeTag[TestStarz], cache)
    }
    // A tool name not listed here throws a MatchError.
    t.getString("tool") match {
      case "MultiTx" => MultiTx(counterLedger, counterLedgerId, maxInProgress)
      case "MultiTxCounterTest" => MultiTxCounterTest(counterLedger, counterLedgerId, maxInProgress,
        TestCaseConfig(result => log.info(s"MultiTxCounterTest: $result"), Seq.empty, maxTotalTxs = Some(t.getInt("maxTotalTxs"))))
      case "MultiIdentityTestTransactionSender" => MultiIdentityTestTransactionSender(nodeIdentityManager, users,
        t.getInt("numUsers"), config.getString("claimUrl"), buildBaseWallet, maxInProgress)
      case "MultiIdentityTestTransactionSenderInternalClaim" => MultiIdentityTestTransactionSenderInternalClaim(
        nodeIdentityManager, (id, tag) => identityService.accountOpt(id, tag).map(_.typedPublicKey), users,
        t.getInt("numUsers"), t.getLong("initialAmount"), testBalanceLedgerId, testWallets, maxInProgress,
        t.getInt("maxTotalTxs"), toIdentityLedgerOwner, nodeIdentity)
    }
  }
}
