package sss.openstar.common.builders

import com.typesafe.config.{Config, ConfigFactory}
import sss.openstar.account.{NodeIdTag, NodeIdentity, NodeIdentityManager}

import java.util.concurrent.Executors
import scala.concurrent.duration.DurationInt
import scala.concurrent.{Await, ExecutionContext}

trait ConfigBuilder {
  lazy val config: Config = ConfigFactory.load()
}

trait CpuBoundExecutionContextBuilder {
  implicit lazy val cpuOnlyEc: ExecutionContext = ExecutionContext.fromExecutorService(Executors.newWorkStealingPool())
}

/** The node's own identity key: config `nodeId` and optional `tag`. */
trait NodeIdTagBuilder {
  self: ConfigBuilder =>

  lazy val nodeIdTag: NodeIdTag =
    NodeIdTag(config.getString("nodeId"), if (config.hasPath("tag")) config.getString("tag") else NodeIdTag.defaultTag)
}

/** The node's identity, opened from its key file with the password at config `nodeIdPhrase`. */
trait NodeIdentityBuilder {
  self: NodeIdTagBuilder with ConfigBuilder =>

  def nodeIdentityManager: NodeIdentityManager

  lazy val nodeIdentity: NodeIdentity =
    Await.result(nodeIdentityManager(nodeIdTag.nodeId, nodeIdTag.tag, config.getString("nodeIdPhrase")), 1.minute)
}
