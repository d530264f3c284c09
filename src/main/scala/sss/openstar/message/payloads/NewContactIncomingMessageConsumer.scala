/*
 * Handles incoming new-contact messages. Inside a Future, each message's signature over its
 * bytes-to-sign for its guid is checked against the invitor's account through the identity ledger.
 * A message with no parent is stored as a new Add. A message with a parent is merged into it and
 * must complete the invitation; the logged-in user's contact category details are then set, and
 * the message becomes an Update of the parent plus a Delete of itself. Self-invitations produce no
 * actions.
 */
package sss.openstar.message.payloads

import sss.openstar.contacts.ContactService
import sss.openstar.account.NodeIdentity
import sss.openstar.contacts.ContactService.LoggedInUser
import sss.openstar.identityledger.IdentityServiceQuery
import sss.openstar.message.{Add, AsyncMessageProcessor, Delete, ExpandedComposite, ExpandedMessage, IncomingMessageConsumer, Message, MessageDecoder, Update}

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future
class NewContactIncomingMessageConsumer(userId: NodeIdentity, messageDecoder :MessageDecoder)
                                       (implicit identityServiceQuery: IdentityServiceQuery,
                                        contactService: ContactService) extends IncomingMessageConsumer {

  /**
   * The first case matches a message with no parent (None), the second one that carries a parent
   * composite.
   */
  override val incoming: AsyncMessageProcessor = {

    case ExpandedMessage(ExpandedComposite(n@NewContactMessage(invitor, invitee, _, _, sig), guid,
    payload), None) =>

      Future {
        // An invitor inviting itself yields an empty action list, so nothing is stored and no
        // signature check is made.
        if(invitor == invitee) Seq()
        else {
          val sigIsGood = identityServiceQuery
            .toVerifier(identityServiceQuery.account(invitor))
            .verifier
            .verify(n.bytesToSign(guid), sig)

          // A failed check throws inside the Future, so the returned Future fails instead of the
          // caller catching an exception.
          if (sigIsGood) {
            // Stored with its original payload and guid and no parent.
            Seq(Add(Message(payload, guid, None)))
          } else throw new RuntimeException(s"Contact request from $invitor failed signature verification")
        }

      }

    case ExpandedMessage(ExpandedComposite(n@NewContactMessage(invitor, invitee, _, _, sig), guid,
      _), Some(ExpandedComposite(parentMsg, parentGuid, _))) =>

      Future {
        if(invitor == invitee) Seq()
        else {
          val sigIsGood = identityServiceQuery
            .toVerifier(identityServiceQuery.account(invitor))
            .verifier
            .verify(n.bytesToSign(guid), sig)

          if (sigIsGood) {

            // Merging the new message into the parent must yield a completed invitation, and here
            // the logged-in user must be its invitor; Option.get fails the Future if the contact
            // service has no such user.
            parentMsg.apply(n) match {
              case u@CompletedNewContactMessage(_, _, _,
              _, _, _) =>
                require(u.invitor == userId.id, s"Invitor (${u.invitor}) should be logged in user ${userId.id}")
                //update the category in the contact for the **invitor**
                val user: LoggedInUser = contactService.findUser(userId.id).get
                user.setCategoryDetails(u.invitee, u.invitorCategory, u.inviteeCategory, u.inviteeAvatar)

                // The merged state is written under the parent's guid, and the incoming message's
                // own entry is removed.
                Seq(
                  Update(guid,parentGuid),
                  Delete(guid))
            }
          } else throw new RuntimeException(s"Contact request from $invitor failed signature verification")

        }

      }

  }

}
