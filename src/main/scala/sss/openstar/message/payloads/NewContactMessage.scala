/*
 * Builds signed contact invitations and merges an invitation with the reply into a completed
 * contact. The companion turns invitor, invitee, category and guid into UTF-8 bytes, and create
 * signs them asynchronously with the node's default signer. The guid is not kept in the message,
 * so recomputing the bytes needs the same guid passed in again. Applying a second
 * NewContactMessage gives a CompletedNewContactMessage, which refuses any further update.
 */
package sss.openstar.message.payloads

import java.util

import akka.util.ByteString
import sss.ancillary.Guid
import sss.openstar.UniqueNodeIdentifier
import sss.openstar.account.NodeIdentity
import sss.openstar.message.{MessageComposite, MessageUpdater}
import scorex.crypto.signatures.Signature

import java.nio.charset.StandardCharsets
import scala.concurrent.{ExecutionContext, Future}

object NewContactMessage {
  def bytesToSign(invitor: UniqueNodeIdentifier,
                  invitee: UniqueNodeIdentifier,
                  category: String,
                  guid: Guid): Array[Byte] = {
    // Fields are joined with colons, e.g. invitor "a", invitee "b", category "work" gives
    // "a:b:work:" followed by the guid text.
    s"$invitor:$invitee:$category:${guid.toString}".getBytes(StandardCharsets.UTF_8)
  }

  def create (invitor: UniqueNodeIdentifier,
             invitee: UniqueNodeIdentifier,
              invitorAvatar: Option[ByteString],
             category: String,
             guid: Guid,
             nodeIdentity: NodeIdentity)(implicit ec: ExecutionContext): Future[NewContactMessage] = {

    val msgBytes = NewContactMessage.bytesToSign(invitor, invitee, category, guid)

    nodeIdentity
      .defaultNodeVerifier
      .signer
      .sign(msgBytes)
      .map( NewContactMessage(invitor, invitee, invitorAvatar, category, _))

  }

}

case class CompletedNewContactMessage(invitor: UniqueNodeIdentifier,
                                      invitorAvatar: Option[ByteString],
                                      invitee: UniqueNodeIdentifier,
                                      invitorCategory: String,
                                      inviteeCategory: String,
                                      inviteeAvatar: Option[ByteString]) extends
  MessageComposite{
  /**
   * A completed contact is final, so every update throws.
   */
  override def apply[C >: MessageComposite](m: MessageUpdater): C = {
    throw new IllegalArgumentException("Cannot add to CompletedNewContactMessage")
  }
}

case class NewContactMessage(invitor: UniqueNodeIdentifier,
                             invitee: UniqueNodeIdentifier,
                             invitorAvatar: Option[ByteString],
                               category: String,
                             sig: Signature) extends MessageComposite {


  def bytesToSign(guid: Guid): Array[Byte] = {
    NewContactMessage.bytesToSign(invitor, invitee, category, guid)
  }

  // The invitee's reply is merged with this invitation into a completed contact
  override def apply[C >: MessageComposite](m: MessageUpdater): C = {
    m match {
      case c: NewContactMessage => {
        // Only the reply's category and invitorAvatar are used, becoming inviteeCategory and
        // inviteeAvatar. The reply's invitor, invitee and sig are dropped.
        CompletedNewContactMessage(invitor, invitorAvatar, invitee,  category, c.category, c.invitorAvatar)
      }
      case _ => throw new IllegalArgumentException("Can only add NewContactMessage to NewContactMessage")
    }
  }

  /**
   * Hashes the signature array by content so it agrees with equals. Null text fields add nothing,
   * and swapping invitor and invitee gives the same sum.
   */
  override def hashCode(): Int = {
    Seq(invitor, invitee, category)
      .filterNot(_ == null).foldLeft(0)(_ + _.hashCode()) +
      util.Arrays.hashCode(sig) + invitorAvatar.hashCode()
  }

  override def equals(o: Any): Boolean = o match {
    case that: NewContactMessage =>
      // The signature is compared by content through Arrays.equals.
      that.invitor == this.invitor &&
        that.category == this.category &&
        that.invitee == this.invitee &&
        that.invitorAvatar == this.invitorAvatar &&
        util.Arrays.equals(that.sig, this.sig)
    case _ => false
  }

}
