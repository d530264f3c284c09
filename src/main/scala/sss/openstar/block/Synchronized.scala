package sss.openstar.block

import sss.openstar.BusEvent
import sss.openstar.chains.Chains.GlobalChainIdMask

/** The node is ready: txs sent now are written to the chain. */
case class Synchronized(chainId: GlobalChainIdMask) extends BusEvent

/** The node is not ready for txs. */
case class NotSynchronized(chainId: GlobalChainIdMask) extends BusEvent
