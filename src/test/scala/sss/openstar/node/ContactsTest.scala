/*
 * Tests contact invitations through the bridge. The invitee's paywall charges the inviter. An
 * answering invite, made with the first invite's message id as parent, makes the two users
 * contacts, each listed with the categories both gave and with the other's avatar.
 */
package sss.openstar.node

import com.google.protobuf.ByteString
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import sss.openstar.ui.rpc._
import TestNode._
import MessagesTest._

class ContactsTest {

  private def invite(s: String, from: String, to: String, category: String, parent: Option[Long] = None) =
    await(bridge.sendNewContactMessage(NewContactMessageMessage(s, Some(NewContactMessage(None, from, to, category, parent)))))
  private def contacts(s: String) = await(bridge.listContacts(SessId(s))).getValue.contacts

  @Test
  def inviteThroughThePaywallThenAcceptListsContactsWithAvatar(): Unit = {
    val (a, sa) = newUser("ia")
    val (b, sb) = newUser("ib")
    setPaywall(sb, 2)
    val face = ByteString.copyFromUtf8("a's face")
    assertTrue(await(bridge.setAvatar(BytesMessage(sa, Some(face)))).getValue)
    assertEquals(face, await(bridge.avatar(AvatarMessage(sb, a))).getValue)
    assertTrue(invite(sa, a, b, "friends").getValue)
    // A paywall of 2 takes the inviter from 10 to 8 and the invitee, once paid, from 10 to 12.
    assertEquals(8L, balance(sa))
    val inv = received(sb, a)
    assertEquals(("friends", b), { val c = fetch(sb, inv.id).getContact; (c.category, c.invitee) })
    eventually(balance(sb))(_ == 12L)
    assertTrue(invite(sb, b, a, "pals", Some(inv.id)).getValue)
    eventually(contacts(sa))(_.nonEmpty)
    assertEquals(Seq((b, "friends", "pals")), contacts(sa).map(c => (c.name, c.nameCategoryForContact, c.contactCategoryForName)))
    assertEquals(Seq((a, Some(face))), contacts(sb).map(c => (c.name, c.avatar)))
  }

  @Test
  def inviteCostingBeyondTheBalanceIsCreditTooLow(): Unit = {
    val (a, sa) = newUser("ja")
    val (b, sb) = newUser("jb")
    setPaywall(sb, 50)
    // A paywall of 50 exceeds the inviter's 10, so the invite fails with CreditTooLowProblem.
    assertEquals(CreditTooLowProblem.code, invite(sa, a, b, "friends").getProblem.code)
  }
}
