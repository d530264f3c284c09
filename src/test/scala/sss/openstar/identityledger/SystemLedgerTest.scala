/*
 * Drives a SystemLedger through a signed software-update round for version v2. The SystemService's
 * quorum supplier always returns alice and bob. A PreparedToUpdate sent before any
 * UpdateNotification is refused. After the owner's notification, both quorum members' preparations
 * make preparation complete. Bob's CancelUpdate then takes him off the signatories and makes it
 * incomplete again.
 */
package sss.openstar.identityledger

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import sss.openstar.account.NodeIdentity
import sss.openstar.controller.Utils
import sss.openstar.hash.Digest32
import sss.openstar.systemledger._

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

class SystemLedgerTest {

  private val f = new LedgerFixture
  import f._

  private val systemService = new SystemService(() => Set("alice", "bob"))
  private val systemLedger = new SystemLedger(systemService, service)

  /**
   * Each tx is wrapped by Utils.signedSystemLedgerItem with the given signer and run against the
   * ledger; the result is a Try, so .get fails the test on rejection.
   */
  private def send(signer: NodeIdentity, tx: SystemLedgerTx) = run(systemLedger, Utils.signedSystemLedgerItem(signer, tx))

  @Test
  def updateProposalIsAnsweredByTheQuorum(): Unit = {
    assertTrue(send(alice, PreparedToUpdate(1, "v2")).isFailure)
    send(owner, UpdateNotification(1, 100, "v2", "http://localhost/v2.zip", Digest32(new Array[Byte](32)))).get
    send(alice, PreparedToUpdate(2, "v2")).get
    send(bob, PreparedToUpdate(2, "v2")).get
    // Signatories come back in the order the preparations were sent, and with both quorum members
    // in, preparation is complete.
    assertEquals(Seq("alice", "bob"), Await.result(systemService.getSignatories("v2"), 5.seconds))
    assertTrue(Await.result(systemService.isUpdatePreparationComplete("v2"), 5.seconds))

    send(bob, CancelUpdate(3, "v2")).get
    assertEquals(Seq("alice"), Await.result(systemService.getSignatories("v2"), 5.seconds))
    assertFalse(Await.result(systemService.isUpdatePreparationComplete("v2"), 5.seconds))
  }
}
