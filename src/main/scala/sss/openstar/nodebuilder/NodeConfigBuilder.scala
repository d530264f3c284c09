/*
 * Reads the blockchain settings from the typesafe Config of a ConfigBuilder, and builds the
 * NodeConfig once, lazily, when it is first used.
 */
package sss.openstar.nodebuilder

import com.typesafe.config.Config
import sss.openstar.common.builders.ConfigBuilder

case class BlockChainSettings(inflationRatePerBlock: Long, spendDelayBlocks: Long)

class NodeConfig(val conf: Config) {
  /**
   * Lazy, so a missing or non-numeric key throws only on first access.
   */
  lazy val blockChainSettings: BlockChainSettings =
    BlockChainSettings(conf.getLong("blockchain.inflationRatePerBlock"), conf.getLong("blockchain.spendDelayBlocks"))
}

trait RequireNodeConfig {
  def nodeConfig: NodeConfig
}

trait NodeConfigBuilder extends RequireNodeConfig {
  self: ConfigBuilder =>
  lazy val nodeConfig: NodeConfig = new NodeConfig(config)
}
