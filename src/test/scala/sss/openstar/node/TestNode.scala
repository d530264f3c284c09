package sss.openstar.node

import java.net.ServerSocket
import java.nio.file.Files

import akka.actor.ActorSystem
import akka.grpc.GrpcClientSettings
import akka.stream.Materializer
import akka.stream.scaladsl.Sink
import com.typesafe.config.{Config, ConfigFactory}
import sss.openstar.nodebuilder.Main
import sss.openstar.ui.rpc._

import scala.concurrent.duration.DurationInt
import scala.concurrent.{Await, Future}

/** One node per test JVM, started by the program's own Main on a temporary folder and free loopback ports. */
object TestNode {
  private def freePort(): Int = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }

  val grpcPort: Int = freePort()
  val httpPort: Int = freePort()
  val folder = Files.createTempDirectory("node")
  val nodeId = "node1"
  val httpUrl = s"http://127.0.0.1:$httpPort/"

  /** The shipped settings with this node's folder and ports; system properties (such as Maven's -Dtest) stay out. */
  lazy val conf: Config = ConfigFactory.parseString(
      s"""datafolder = "$folder"
         |grpc.port = $grpcPort
         |httpServerConfig.httpPort = $httpPort
         |network.port = $httpPort
         |claimUrl = "$httpUrl"
         |""".stripMargin)
    .withFallback(ConfigFactory.defaultApplication()).withFallback(ConfigFactory.defaultReference()).resolve()

  lazy val system: ActorSystem = {
    val s = Main.start(conf)
    sys.addShutdownHook(s.terminate())
    s
  }

  private def settings = GrpcClientSettings.connectToServiceAt("127.0.0.1", grpcPort)(system).withTls(false)
  lazy val bridge: BridgeServiceClient = ready(BridgeServiceClient(settings)(system))
  lazy val signers: SignerServiceClient = { bridge; SignerServiceClient(settings)(system) }
  lazy val authPlus: AuthPlusServiceClient = { bridge; AuthPlusServiceClient(settings)(system) }

  /** Waits until the node answers over gRPC and its startup hooks' funding has committed. */
  private def ready(client: BridgeServiceClient): BridgeServiceClient = {
    val deadline = 60.seconds.fromNow
    def answers = scala.util.Try(await(client.countIdentities(FilterMessage()))).toOption.exists(_.either.isValue)
    while (!answers && deadline.hasTimeLeft()) Thread.sleep(250)
    val host = loginNode(client)
    def funded = await(client.balance(SessId(host))).getValue >= 1000
    while (!funded && deadline.hasTimeLeft()) Thread.sleep(250)
    client
  }

  /** A session of the node's own identity, opened with its key file password. */
  def loginNode(client: BridgeServiceClient = bridge): String =
    await(client.login(LoginMessage(s"s-${newName(nodeId)}", nodeId, "defaultTag", "EncryptedKeyFileAccountSigner",
      Some(conf.getString("nodeIdPhrase")))).runWith(Sink.head)(Materializer(system))).getSessId

  def await[T](f: Future[T]): T = Await.result(f, 30.seconds)

  private val counter = new java.util.concurrent.atomic.AtomicInteger()
  /** A user name no other test uses. */
  def newName(prefix: String): String = s"$prefix${counter.incrementAndGet()}${System.nanoTime() % 100000}"
}
