/*
 * Marks a watched output not yet consumed, holding only its index.
 */
package sss.openstar.message

import sss.openstar.balanceledger.TxIndex

case class UnConsumedMonitoredUtxo(txIndex:TxIndex) extends MonitoredUtxo
