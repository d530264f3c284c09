/*
 * Checks over gRPC that the started test node counts one identity matching its own nodeId.
 */
package sss.openstar.node

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import sss.openstar.ui.rpc._
import TestNode._

class NodeStartTest {

  @Test
  def startedNodeHasClaimedItselfAndAnswersOverGrpc(): Unit = {
    val count = await(bridge.countIdentities(FilterMessage(Some(nodeId))))
    assertEquals(1L, count.getValue)
  }
}
