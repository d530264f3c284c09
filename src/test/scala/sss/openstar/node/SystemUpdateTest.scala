/*
 * Checks how a system update proposal tracks signatories as sessions answer it. After the new user
 * answers prepared, only that user signs and preparation is incomplete. Once the node's own
 * session also answers prepared, both sign and preparation is complete. A later "not prepared"
 * answer from the user removes the user from the signatories.
 */
package sss.openstar.node

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import sss.openstar.ui.rpc._
import TestNode._

class SystemUpdateTest {

  @Test
  def proposalIsPreparedOnceTheQuorumResponds(): Unit = {
    val (user, sess) = newUser("updater")
    val id = newName("update")
    // This is a def, not a val, so each use fetches the proposal state anew and sees the latest
    // response.
    def prepared = await(bridge.getPreparedForSystemUpdate(GetPreparedForSystemUpdateMessage(host, id))).getValue
    def respond(s: String, prepared: Boolean) =
      assertTrue(await(bridge.respondSystemUpdateProposal(SystemUpdateProposalResponseMessage(s, prepared, id))).getValue)

    val created = await(bridge.createSystemUpdateProposal(
      CreateSystemUpdateProposalMessage(sess, "AAECAw", 100, id, "http://127.0.0.1/update.zip")))
    assertTrue(created.getValue, created.toString)
    respond(sess, true)
    assertEquals((Seq(user), false), (prepared.getCurrentSignatories.values, prepared.updatePreparationComplete))
    respond(host, true)
    assertEquals((Seq(user, nodeId), true), (prepared.getCurrentSignatories.values, prepared.updatePreparationComplete))
    respond(sess, false)
    assertEquals(Seq(nodeId), prepared.getCurrentSignatories.values)
  }
}
