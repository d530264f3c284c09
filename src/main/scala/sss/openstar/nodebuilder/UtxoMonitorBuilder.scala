/*
 * Builds one lazily created UtxoMonitor sized from node config and exposes its query and watch as
 * implicits.
 */
package sss.openstar.nodebuilder

import sss.openstar.balanceledger.TxIndex
import sss.openstar.db.Builder.RequireDb
import sss.openstar.message.{UtxoMonitor, UtxoQuery, UtxoWatch}

trait UtxoMonitorBuilder {

  self: RequireDb with RequireNodeConfig
    with RequireActorContext
      with RequireMessageEventBus =>

  lazy val maxRowBeforePrune: Int = nodeConfig.conf.getInt("utxomonitor.maxRowsBeforePrune")

  lazy val utxoMonitor = new UtxoMonitor(maxRowBeforePrune)

  /**
   * The lambda becomes a UtxoQuery by SAM conversion, passing each lookup to the shared monitor.
   */
  implicit lazy val utxoQuery: UtxoQuery = (index:TxIndex) => utxoMonitor.query(index)
  implicit lazy val utxoWatch: UtxoWatch = utxoMonitor.utxoWatch
}
