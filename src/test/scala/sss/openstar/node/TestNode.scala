package sss.openstar.node

import java.net.ServerSocket
import java.nio.file.{Files, Path}

import akka.actor.ActorSystem
import akka.grpc.GrpcClientSettings
import akka.stream.Materializer
import akka.stream.scaladsl.Sink
import com.typesafe.config.{Config, ConfigFactory}
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import sss.openstar.nodebuilder.Main
import sss.openstar.ui.rpc._

import scala.concurrent.duration.DurationInt
import scala.concurrent.{Await, Future}
import scala.util.Try

/** One node per test JVM, started by the program's own Main on a temporary folder and free loopback ports. */
object TestNode {
  def freePort(): Int = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }

  /** The shipped settings with a node's folder, loopback ports and extra settings; system properties (such as Maven's -Dtest) stay out. */
  def nodeConf(folder: Path, grpcPort: Int, httpPort: Int, settings: String = ""): Config = ConfigFactory.parseString(
      s"""datafolder = "$folder"
         |grpc.port = $grpcPort
         |httpServerConfig.httpPort = $httpPort
         |network.port = $httpPort
         |claimUrl = "http://127.0.0.1:$httpPort/"
         |$settings""".stripMargin)
    .withFallback(ConfigFactory.defaultApplication()).withFallback(ConfigFactory.defaultReference()).resolve()

  val grpcPort: Int = freePort()
  val httpPort: Int = freePort()
  val folder = Files.createTempDirectory("node")
  val nodeId = "node1"
  val httpUrl = s"http://127.0.0.1:$httpPort/"

  lazy val conf: Config = nodeConf(folder, grpcPort, httpPort)

  lazy val system: ActorSystem = {
    val s = Main.start(conf)
    sys.addShutdownHook(s.terminate())
    s
  }

  implicit lazy val materializer: Materializer = Materializer(system)
  private def settings = GrpcClientSettings.connectToServiceAt("127.0.0.1", grpcPort)(system).withTls(false)
  lazy val bridge: BridgeServiceClient = ready(BridgeServiceClient(settings)(system))
  lazy val signers: SignerServiceClient = { bridge; SignerServiceClient(settings)(system) }
  lazy val authPlus: AuthPlusServiceClient = { bridge; AuthPlusServiceClient(settings)(system) }
  /** A session of the node's own identity (the node is funded once the bridge answers). */
  lazy val host: String = login(nodeId, conf.getString("nodeIdPhrase"))

  /** Waits until the node answers over gRPC and its startup hooks' funding has committed. */
  private def ready(client: BridgeServiceClient): BridgeServiceClient = {
    eventually(Try(await(client.countIdentities(FilterMessage()))).toOption)(_.exists(_.either.isValue))
    val nodeSession = login(nodeId, conf.getString("nodeIdPhrase"), client)
    eventually(balance(nodeSession, client))(_ >= 1000)
    client
  }

  def await[T](f: Future[T]): T = Await.result(f, 30.seconds)

  private val counter = new java.util.concurrent.atomic.AtomicInteger()
  /** A user name no other test uses. */
  def newName(prefix: String): String = s"$prefix${counter.incrementAndGet()}${System.nanoTime() % 100000}"

  val password = "Passw0rd!x"

  /** A new key-file user with `password`, its session answered by createUser and its 10 welcome coins in: (name, session). */
  def newUser(prefix: String): (String, String) = {
    val name = newName(prefix)
    val session = s"s-$name"
    val created = await(bridge.createUser(CreateUserMessage(session, name, password, password)))
    assertEquals(session, created.getValue, created.toString)
    eventually(balance(session))(_ == 10L)
    (name, session)
  }

  /** A session of an identity logged in with its key file and password. */
  def login(user: String, phrase: String, client: BridgeServiceClient = bridge): String = {
    val session = newName("sess")
    val answer = await(client.login(LoginMessage(session, user, "defaultTag", "EncryptedKeyFileAccountSigner", Some(phrase)))
      .runWith(Sink.head))
    assertEquals(session, answer.getSessId, answer.toString)
    session
  }

  def balance(session: String, client: BridgeServiceClient = bridge): Long = await(client.balance(SessId(session))).getValue

  /** Polls value until ok holds or 60 seconds have passed, asserts ok and returns the last value. */
  def eventually[T](value: => T)(ok: T => Boolean): T = {
    val deadline = 60.seconds.fromNow
    var last = value
    while (!ok(last) && deadline.hasTimeLeft()) { Thread.sleep(200); last = value }
    assertTrue(ok(last), s"last value: $last")
    last
  }
}
