/*
 * Synchronous handler for outgoing new-contact messages that answer a parent. It does no signature
 * check. It merges the message into the parent, requires the result to be a completed invitation
 * whose invitee is this user, and records the contact's categories from the invitee's side. It
 * then updates the parent and deletes its own entry; self-invitations yield no actions.
 */
package sss.openstar.message.payloads

import sss.openstar.contacts.ContactService
import sss.openstar.UniqueNodeIdentifier
import sss.openstar.contacts.ContactService.LoggedInUser
import sss.openstar.identityledger.IdentityServiceQuery
import sss.openstar.message._

class NewContactOutgoingMessageConsumer(userId: UniqueNodeIdentifier, messageDecoder :MessageDecoder)
                                       (implicit identityServiceQuery: IdentityServiceQuery,
                                        contactService: ContactService) extends OutgoingMessageConsumer {

  override val outgoing: MessageProcessor = {

    case ExpandedMessage(ExpandedComposite(n@NewContactMessage(invitor, invitee, _, _, _), guid,
       _), Some(ExpandedComposite(parentMsg, parentGuid, _))) =>

        if(invitor == invitee) Seq()
        else {

            parentMsg.apply(n) match {
              case u@CompletedNewContactMessage(_, _, _,
              _, _, _) =>
                require(u.invitee == userId, s"Invitor (${u.invitor}) should be logged in user $userId")
                //update the category in the contact for the **invitor**
                val user: LoggedInUser = contactService.findUser(userId).get
                // Compared with the incoming side, the two categories are swapped and the
                // invitor's avatar is stored, keyed by the invitor.
                user.setCategoryDetails(u.invitor, u.inviteeCategory, u.invitorCategory, u.invitorAvatar)

                Seq(
                  Update(guid,parentGuid),
                  Delete(guid))
            }

        }

  }

}
