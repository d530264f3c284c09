/*
 * Looks up a transaction index, returning its monitored state or None.
 */
package sss.openstar.message

import sss.openstar.balanceledger.TxIndex

trait UtxoQuery extends (TxIndex => Option[MonitoredUtxo])
