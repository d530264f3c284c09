/*
 * Turns incoming and sent messages into ordered lists of consume results and then applies those
 * results to a message inbox, an event bus and a UTXO watch. The consume methods decode a message,
 * collect any watches its decoded form asks for, and then append an add. For a child message they
 * append an add plus an update that merges the child into its parent. defaultHandleConsumeResults
 * walks the list in order, so a child is stored before the Update that looks it up by guid.
 * Decoding goes through DecodedMessageCache, which the update step refreshes with the merged
 * result.
 */
package sss.openstar.message

import sss.ancillary.{Guid, Logging}
import sss.openstar.message.MessageDownloadActor.PublishUnProcessedMessages
import sss.openstar.message.MessageInBoxActor.{InBoxAdd, InBoxAddSent, InBoxUpdate}
import sss.openstar.message.MessagePayloadDecoder.toPayload
import sss.openstar.message.payloads.UtxoWatcher
import sss.openstar.network.MessageEventBus
import sss.openstar.util.TryAndLog

import scala.concurrent.duration.DurationInt
import scala.concurrent.{ExecutionContext, Future}

object MessageProcessorUtils extends Logging with TryAndLog {

  /**
    *
    * Convert a sync processor to an async
    *
    * @param m A sync message processor
    * @param ec Execution context for the async
    * @return
    */
  def syncToAsync(m: MessageProcessor)(implicit ec: ExecutionContext): AsyncMessageProcessor =
    // The sync processor computes its result on the caller's thread, and only the finished value
    // is wrapped in a Future on ec.
    m.andThen(Future(_))

  // Decodes via the cache, failing if the message cannot be decoded
  val messageDecoder: MessageDecoder = m =>
    DecodedMessageCache(m).getOrElse(throw new Exception(s"Could not decode $m"))

  def comsumeMessageSent(msg: Message, messageDecoder: MessageDecoder): Seq[ConsumeResult] = {
    // TODO don't decode here... this is only the default impl...
    consumeWatcher(messageDecoder(msg)) :+ AddSent(msg)
  }

  def comsumeMessage(msg: Message, messageDecoder: MessageDecoder): Seq[ConsumeResult] = {
    // TODO don't decode here... this is only the default impl...
    consumeWatcher(messageDecoder(msg)) :+ Add(msg)
  }

  private def consumeWatcher(msg: MessageComposite): ConsumeResults = msg match {
    // Only UtxoWatcher payloads yield results, one Watch per watched index; watches come before
    // the add in the returned list.
    case w: UtxoWatcher => w.watch.map(Watch)
    case _ => Seq.empty
  }

  def comsumeMessageSentWithParent(parent: Message, msg: Message, messageDecoder: MessageDecoder): ConsumeResults = {
    val decodedChildMsg = messageDecoder(msg)
    val decodedParent = messageDecoder(parent)
    // The order matters: the child add must precede the Update, because the handler finds the
    // child in the inbox by guid.
    consumeWatcher(decodedChildMsg) ++ mergeMessagesSent(decodedChildMsg, msg.guid, msg.msgPayload, decodedParent, parent.guid)
  }

  def comsumeMessageWithParent(parent: Message, msg: Message, messageDecoder: MessageDecoder): ConsumeResults = {
    val decodedChildMsg = messageDecoder(msg)
    val decodedParent = messageDecoder(parent)
    consumeWatcher(decodedChildMsg) ++ mergeMessages(decodedChildMsg, msg.guid, msg.msgPayload, decodedParent, parent.guid)
  }

  def mergeMessagesSent(msg: MessageComposite,
                        guid: Guid,
                        payload: MessagePayload,
                        parentMsg: MessageComposite,
                        parentGuid: Guid): Seq[ConsumeResult] =
    // The child is re-wrapped with the parent's guid as its parentGuid; msg and parentMsg are not
    // consulted.
    AddSent(Message(payload, guid, Some(parentGuid))) ::
      Update(guid, parentGuid) :: Nil

  def mergeMessages(msg: MessageComposite,
                    guid: Guid,
                    payload: MessagePayload,
                    parentMsg: MessageComposite,
                    parentGuid: Guid): Seq[ConsumeResult] =
    Add(Message(payload, guid, Some(parentGuid))) ::
      Update(guid, parentGuid) :: Nil

  @scala.annotation.tailrec
  def defaultHandleConsumeResults(results: ConsumeResults)
                                 (implicit inBox: MessageInBox,
                                  events: MessageEventBus,
                                  watch: UtxoWatch): Unit = {
    // Handles one result per call and recurses on the tail, so an empty list ends the walk.
    results.headOption match {
      case None =>
      case Some(r) =>
        r match {
          case AddSent(msg) =>
            // The event is published only when addNew yields a saved message.
            inBox.addNew(msg).foreach {
              savedMsg =>
                events.publish(InBoxAddSent(inBox.owner, msg))
            }

          case Add(msg) =>
            inBox.addNew(msg).foreach {
              savedMsg =>
                events.publish(InBoxAdd(inBox.owner, msg))
            }

          case Update(msgG, parentG) =>
            tryAndLog {
              // If either message is missing from the inbox or fails to decode, the for yields
              // None and nothing is updated or published.
              val updateMsg = for {
                msgSaved <- inBox.find(msgG)
                parentMsg <- inBox.find(parentG)
                // The decoded parent is applied to the decoded child, and the result keeps the
                // parent's guid and parentGuid, so it replaces the parent in place.
                decodedParent <- DecodedMessageCache(parentMsg.msg)
                decodedChild <- DecodedMessageCache(msgSaved.msg)

              } yield Message(
                toPayload(decodedParent(decodedChild)),
                parentG,
                parentMsg.msg.parentGuid)

              updateMsg.foreach { msg =>
                //re-cache the merged update
                DecodedMessageCache.update(msg)
                inBox.update(msg)

                events.publish(InBoxUpdate(inBox.owner, msg))
              }
            }

          case Rejected(msg) =>
            inBox.addJunk(msg)

          case TempRejected => // Temporary rejection, try to re-process later...
            // Asks for unprocessed messages to be republished after a one second delay, so they
            // can be retried.
            events.publish(PublishUnProcessedMessages(inBox.owner, Some(1 second)))
          case Delete(guid) =>
            inBox.delete(guid)
            // The cache entry is dropped as well, so a decode of the deleted guid is not served
            // from the cache.
            DecodedMessageCache.remove(guid)

          case Watch(index) =>
            watch(index)

        }
        // Every branch falls through to here, keeping the recursion in tail position as @tailrec
        // requires.
        defaultHandleConsumeResults(results.tail)
    }
  }

}
