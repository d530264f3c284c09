package sss.openstar.common.builders

import com.typesafe.config.{Config, ConfigFactory}
import sss.ancillary.FutureOps.AwaitResult
import sss.openstar.account.{KeyFactory, NodeIdTag, NodeIdentity, NodeIdentityManager}
import sss.openstar.crypto.SeedBytes
import sss.openstar.crypto.keypairs.{Curve25519AccountKeys, ECDSA256AccountKeys, Ed25519AccountKeys}
import sss.openstar.util.IOExecutionContext

import java.util.concurrent.Executors
import scala.concurrent.ExecutionContext

trait ConfigBuilder {
  lazy val config: Config = ConfigFactory.load()
}

trait CpuBoundExecutionContextBuilder {
  implicit lazy val cpuOnlyEc: ExecutionContext = ExecutionContext.fromExecutorService(Executors.newWorkStealingPool())
}

trait IOExecutionContextBuilder {
  implicit lazy val ioExecutionContext: IOExecutionContext =
    IOExecutionContext(ExecutionContext.fromExecutorService(Executors.newCachedThreadPool()))
}

trait SeedBytesBuilder {
  lazy val seedBytes: SeedBytes = SeedBytes
}

/** The key algorithms the node knows, by key type. */
trait KeyFactoryBuilder {
  lazy val keysFactoryLookup: KeyFactory = new KeyFactory(Seq(Curve25519AccountKeys, Ed25519AccountKeys, ECDSA256AccountKeys))
}

/** The node's own identity key: config `nodeId` with the default tag. */
trait NodeIdTagBuilder {
  self: ConfigBuilder =>

  lazy val nodeIdTag: NodeIdTag =
    NodeIdTag(config.getString("nodeId"), NodeIdTag.defaultTag)
}

/** The node's identity, opened from its key file with the password at config `nodeIdPhrase`. */
trait NodeIdentityBuilder {
  self: NodeIdTagBuilder with ConfigBuilder =>

  def nodeIdentityManager: NodeIdentityManager

  lazy val nodeIdentity: NodeIdentity =
    nodeIdentityManager(nodeIdTag.nodeId, nodeIdTag.tag, config.getString("nodeIdPhrase")).await()
}
