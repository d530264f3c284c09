/*
 * Marks a watched output as consumed, with the height and time it was noticed.
 */
package sss.openstar.message

import java.time.LocalDateTime

import sss.openstar.balanceledger.TxIndex

case class ConsumedMonitoredUtxo(txIndex:TxIndex, atHeight:Long, noticed: LocalDateTime) extends MonitoredUtxo
