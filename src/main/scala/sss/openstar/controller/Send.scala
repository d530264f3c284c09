package sss.openstar.controller

import sss.ancillary.Serialize.Serializer
import sss.openstar.UniqueNodeIdentifier
import sss.openstar.chains.Chains.GlobalChainIdMask

/** Sends a network message to each node in `to` (which may include this node); the node's start provides it. */
trait Send {
  def apply[T](msgCode: Byte, payload: T, to: Set[UniqueNodeIdentifier])
              (implicit serializer: Serializer[T], chainId: GlobalChainIdMask): Unit
}
