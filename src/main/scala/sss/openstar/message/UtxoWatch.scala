/*
 * Takes a transaction index and returns a Try, so failures surface as Failure.
 */
package sss.openstar.message

import sss.openstar.balanceledger.TxIndex

import scala.util.Try

trait UtxoWatch extends (TxIndex => Try[TxIndex])
