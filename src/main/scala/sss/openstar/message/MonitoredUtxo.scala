/*
 * Common shape of a watched output, identified by its transaction index.
 */
package sss.openstar.message

import sss.openstar.balanceledger.TxIndex

trait MonitoredUtxo {val txIndex: TxIndex}
