/*
 * Sends encrypted messages between fresh users over the bridge and checks delivery, decryption,
 * threading, counting, deletion, and the coins moved by bounties and paywalls. The companion's
 * helpers are shared with other node tests. send builds a DecryptedMessage with a new guid,
 * received polls the inbox until a message from a given sender appears, and setPaywall sets the
 * default paywall category's amount.
 */
package sss.openstar.node

import akka.stream.scaladsl.Sink
import com.google.protobuf.ByteString
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import sss.ancillary.Guid
import sss.openstar.ui.rpc._
import TestNode._

object MessagesTest {
  /**
   * Reads at most the first 100 display messages of the session's box.
   */
  def inbox(s: String): Seq[DisplayMessage] = await(bridge.fetchMessages(FetchMessagesMessage(s, 0, 100)).runWith(Sink.seq))
  def fetch(s: String, id: Long): RpcDetailedDisplayMessage = await(bridge.fetchMessage(MessageIdMessage(s, id))).getValue
  def send(s: String, text: String, amount: Long, tos: Seq[String], parent: Option[Long] = None): ResultSendEncryptedMessage =
    await(bridge.sendEncryptedMessage(DecryptedMessageMessage(s,
      Some(DecryptedMessage(parent, ByteString.copyFrom(Guid().value), text, amount, tos, 5)))))
  /** The first message in the session's box from `from`, once it has arrived. */
  def received(s: String, from: String): DisplayMessage = eventually(inbox(s).find(_.from == from))(_.isDefined).get
  def setPaywall(s: String, amount: Long): Unit =
    assertTrue(await(bridge.setPaywallCategory(SetPaywallCategoryMessage(s, Some(PaywallCategory("default", amount))))).getValue)
}

class MessagesTest {
  import MessagesTest._

  @Test
  def bountyMessageIsDecryptedByTheRecipientWhoseClaimMovesTheBalances(): Unit = {
    val (a, sa) = newUser("ma")
    val (b, sb) = newUser("mb")
    assertTrue(send(sb, "hello a", 3, Seq(a)).getValue)
    val m = received(sa, b)
    assertEquals(Some(3L), m.coins)
    val d = fetch(sa, m.id).getEncrypted
    assertEquals(("hello a", Seq(a)), (d.text, d.tos))
    // A bounty of 3 takes the sender from 10 to 7 and the recipient from 10 to 13. The recipient's
    // balance is polled because it rises only once the bounty is claimed.
    eventually(balance(sa))(_ == 13L)
    assertEquals(7L, balance(sb))
    // the sender's copy carries the recipient's read receipt once the bounty is claimed
    val sent = inbox(sb).find(_.from == b).get
    assertTrue(fetch(sb, sent.id).getEncrypted.readReceipts.exists(r => r.identity == a && r.readAt.isDefined))
  }

  @Test
  def replyToManyInAThreadThenCountAndDelete(): Unit = {
    val (a, sa) = newUser("ta")
    val (b, sb) = newUser("tb")
    val (c, sc) = newUser("tc")
    assertTrue(send(sb, "first", 0, Seq(a)).getValue)
    // The reply's parent is the id of b's message in a's own box, and it goes to both b and c.
    assertTrue(send(sa, "reply", 0, Seq(b, c), Some(received(sa, b).id)).getValue)
    assertEquals(Set(b, c), fetch(sc, received(sc, a).id).getEncrypted.tos.toSet)
    val reply = received(sb, a)
    val first = inbox(sb).find(_.from == b).get
    // In b's box the reply's parent is b's own sent copy of the first message.
    assertEquals(Some(first.id), fetch(sb, reply.id).parentIdOpt)
    val count = await(bridge.countMessages(SessId(sb))).getValue
    assertTrue(await(bridge.deleteMessage(MessageIdMessage(sb, reply.id))).getValue)
    assertEquals(count - 1, await(bridge.countMessages(SessId(sb))).getValue)
    assertFalse(inbox(sb).exists(_.id == reply.id))
    // After the reply is deleted, the first message lists no child ids.
    assertTrue(inbox(sb).exists(m => m.id == first.id && m.getChildIds.values.isEmpty))
  }

  @Test
  def bountyBeyondTheBalanceIsCreditTooLow(): Unit = {
    val (_, sa) = newUser("ca")
    val (b, _) = newUser("cb")
    // A bounty of 11 exceeds the starting 10, so sending fails and no coins move.
    assertEquals(CreditTooLowProblem.code, send(sa, "too dear", 11, Seq(b)).getProblem.code)
    assertEquals(10L, balance(sa))
  }

  @Test
  def paywallChargeIsPaidAndTheMessageReleased(): Unit = {
    val (a, sa) = newUser("pa")
    val (b, sb) = newUser("pb")
    setPaywall(sb, 4)
    assertTrue(send(sa, "behind the wall", 0, Seq(b)).getValue)
    // A paywall of 4 is paid when sending, taking the sender from 10 to 6 and the recipient from
    // 10 to 14.
    assertEquals(6L, balance(sa))
    assertEquals("behind the wall", fetch(sb, received(sb, a).id).getEncrypted.text)
    eventually(balance(sb))(_ == 14L)
  }
}
