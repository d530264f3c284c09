/*
 * Handles one user's downloaded messages. It releases paywalled ones, either at once or after a
 * paywall charge transaction commits, and then runs each message with its decoded parent through
 * the processor chain. A released message is sent to self as NewPostPaywallMessageDownloaded. The
 * consumer's future is piped back as ConsumeResultsWrapper, whose results are deduplicated,
 * handled, and announced with MessageProcessed. Downloads and outgoing saves are matched only when
 * addressed to this actor's user. SaveOutgoingMessage completes its caller's promise with the
 * outcome of outgoing processing.
 */
package sss.openstar.message

import akka.actor.{Actor, ActorContext, ActorLogging, ActorRef, Props, Status}
import sss.ancillary.Guid
import sss.db.Db
import sss.openstar.{BusEvent, UniqueNodeIdentifier}
import sss.openstar.contacts.ContactService
import sss.openstar.message.MessageDownloadActor.{MessageProcessed, NewMessageDownloaded}
import sss.openstar.message.MessagePayloadDecoder.MessagePayloadType
import sss.openstar.network.MessageEventBus
import sss.openstar.tools.SendTxSupport.SendTx
import sss.openstar.util.ActorTryAndLog
import akka.pattern.pipe

import scala.concurrent.Promise
import sss.openstar.message.IncomingMessageProcessorUtil.defaultAsyncIncomingMessageConsumer
import sss.openstar.message.MessageProcessorUtils.defaultHandleConsumeResults
import sss.openstar.message.payloads.PaywalledMessage

/**
  * This is the actor that does the work on the incoming messages.
  * It retrieves the message details from the message payload and
  * passes it to the message processor functions (AsyncMessageProcessor).
  *
  * The actor also handles the SaveOutgoingMessage event for its user.
  */
object MessageInBoxActor {

  case class InBoxUpdate(forWho: UniqueNodeIdentifier, msg: Message) extends BusEvent

  case class InBoxAdd(forWho: UniqueNodeIdentifier, msg: Message) extends BusEvent

  case class InBoxAddSent(forWho: UniqueNodeIdentifier, msg: Message) extends BusEvent

  /**
   * Only sent by this actor to itself once the paywall is satisfied, so it never reaches the bus
   * subscribers.
   */
  private case class NewPostPaywallMessageDownloaded(forWho: UniqueNodeIdentifier, msg: Message)

  /**
   * Keeps the message guid with the asynchronous results so MessageProcessed can name the message
   * after the future completes.
   */
  private case class ConsumeResultsWrapper(wrapped: ConsumeResults, guid: Guid)

  case class SaveOutgoingMessage(from: UniqueNodeIdentifier, msg: Message, promise: Promise[Unit]) extends BusEvent

  /**
   * Makes one name per user, for example user u1 gives MessageInBoxActor_u1. Akka requires sibling
   * actor names to be unique, so a second inbox for the same user under one parent fails at
   * creation.
   */
  def name(userId: UniqueNodeIdentifier): String = s"MessageInBoxActor_${userId}"

  case class CheckedProps(p: Props, name: String)

  /**
   * Props are built by reflection, so the arguments must follow the constructor's order exactly.
   * outgoingMessageProcessorUtil is fifth because the constructor takes it in its first parameter
   * list, not among the implicits. A mismatch only fails when the actor is created.
   */
  def props(messageProcessor: AsyncMessageProcessor,
            userId: UniqueNodeIdentifier,
            watch: UtxoWatch,
            personalPaywall: PaywallChargeRedeemer
           )(
             implicit db: Db,
             events: MessageEventBus,
             sendTx: SendTx,
             contactService: ContactService,
             outgoingMessageProcessorUtil: OutgoingMessageProcessorUtil,
             utxoQuery: UtxoQuery
           ): CheckedProps = CheckedProps(Props(classOf[MessageInBoxActor],
    messageProcessor,
    userId,
    watch,
    personalPaywall,
    outgoingMessageProcessorUtil,
    db,
    events,
    sendTx,
    contactService,
    utxoQuery
  ), name(userId))

  def apply(props: CheckedProps)(implicit context: ActorContext): ActorRef =
    context.actorOf(props.p, props.name)

}

class MessageInBoxActor(messageProcessor: AsyncMessageProcessor,
                        userId: UniqueNodeIdentifier,
                        watch: UtxoWatch,
                        personalPaywall: PaywallChargeRedeemer,
                        outgoingMessageProcessorUtil: OutgoingMessageProcessorUtil
                       )(
                         implicit db: Db,
                         events: MessageEventBus,
                         sendTx: SendTx,
                         contactService: ContactService,
                         utxoQuery: UtxoQuery
                       ) extends Actor with ActorLogging with ActorTryAndLog {

  import context.dispatcher
  import MessageInBoxActor._

  private case class MessageTxTracker(msg: Message)

  log.info("MessageInBox actor has started...")

  /**
   * The supplied processor is tried first and the default consumer is the fallback. Lifting turns
   * an unmatched message into None, so nothing is piped back and no MessageProcessed is published.
   */
  private val messageConsumer = (
    messageProcessor orElse defaultAsyncIncomingMessageConsumer
    ).lift

  private val who = userId
  private implicit val inBox: MessageInBox = MessageInBox(who)
  implicit val utxoWatch = watch

  override def preStart(): Unit = {
    super.preStart()
    // These two types are the only ones taken from the bus; every other case handled here is sent
    // by this actor to itself.
    events.subscribe(classOf[NewMessageDownloaded])
    events.subscribe(classOf[SaveOutgoingMessage])
  }

  /**
   * A byte, so it can be matched directly against the payload type in the receive pattern.
   */
  private val paywalledType = MessagePayloadType.PaywalledMessageType.id.toByte

  override def receive: Receive = {

    //NOT SURE THIS JUST NEEDS TO BE A PARENT TO ALL MESSAGES
    case NewMessageDownloaded(`who`, //TODO Do we need this?
    m@Message(MessagePayload(`paywalledType`, _, _, _), guid, parentOpt)) =>
      tryAndLog {

        DecodedMessageCache(m).map {
          case PaywalledMessage(from, index, msgPayload) =>
              // A None from the paywall means no charge is due and the inner payload is released
              // at once. A Some holds a future ledger item, which is sent as a transaction and
              // awaited until committed.
              personalPaywall(from, who)(index).map {
                  case None => self ! NewPostPaywallMessageDownloaded(who, Message(msgPayload, guid, parentOpt))
                  case Some(ledgerItemF) =>
                    for {
                      ledgerItem <- ledgerItemF
                      commit <- sendTx(ledgerItem).whenCommitted.map(_.internalCommit)
                    } yield {
                      // A non-null commit releases the message. Otherwise the paid index is looked
                      // up again, and a warning is logged only if its utxo still exists.
                      if (commit != null){
                        self ! NewPostPaywallMessageDownloaded(who, Message(msgPayload, guid, parentOpt))
                      } else {
                        index.map(utxoQuery.apply).map {
                          case None =>

                          case Some(tx) => log.warning("Error processing paywall amount {}", commit)
                        }
                      }
                    }
              }.recover{
                // If the paywall amount cannot be obtained, the failure is logged and the message
                // stays unreleased.
                case e => log.warning("Error getting paywall amount {}", e)
              }
        }

      }.getOrElse(throw new RuntimeException(s"Failed to decode message? ${m.guid}"))

    // Any other payload type for this user is logged and dropped without being processed.
    case NewMessageDownloaded(`who`, msg) =>
      log.error(s"No non paywalled messages are allowed - this is message type ${msg.msgPayload.payloadType}")

    case NewPostPaywallMessageDownloaded(`who`, m@Message(msgPayload, guid, parentGuidOpt)) =>
        tryAndLog {

          // A missing parent only produces a warning; processing continues and the expanded
          // message has no parent part.
          parentGuidOpt.foreach { pg =>
            inBox.find(pg) match {
              case None => log.warning(s"$who Parent $pg can't be found for $guid ? '")
              case Some(parent) =>
            }
          }
          DecodedMessageCache(m).map { childDecoded =>

            // The parent part is present only when the parent is in this inbox and decodes.
            val expandedMessage = ExpandedMessage(
              ExpandedComposite(childDecoded, guid, msgPayload),
              parentGuidOpt.flatMap { pg =>
                inBox.find(pg)
              }.flatMap { parentMessage =>
                DecodedMessageCache(parentMessage.msg).map { p =>
                  ExpandedComposite(p, parentMessage.msg.guid, parentMessage.msg.msgPayload)
                }
              })

            // Piping to self means results are handled on the actor's own thread; a failed future
            // arrives as Status.Failure.
            messageConsumer(expandedMessage)
              .map(_.map(results => ConsumeResultsWrapper(results, guid)))
              .map(_ pipeTo self)
          }.getOrElse(log.warning(s"Could not decode ${m.msgPayload.payloadType}"))


      }

    case Status.Failure(cause) =>
      log.warning("Failed to consume results {}", cause )

    // This is where the message gets acted upon
    case ConsumeResultsWrapper(results, guid) =>
      tryAndLog {
        // distinct keeps the first of each equal element, for example three results with two equal
        // leave two and log that one was removed.
        val dedup = results.distinct
        if(dedup.size != results.size) {
          log.warning(s"Dedup removed ${results.size - dedup.size} elements")
          log.warning(results.toString)
        }
        defaultHandleConsumeResults(dedup)
        // Published only after the results have been handled, so listeners see the message as
        // fully processed.
        events.publish(MessageProcessed(who, guid))
      }

    case SaveOutgoingMessage(`who`, msg, promise) =>
      // complete accepts a Try, so a failure from outgoing processing reaches the waiting caller
      // as a failed promise.
      promise.complete(outgoingMessageProcessorUtil.processOutgoing(who, msg, inBox))

  }
}
