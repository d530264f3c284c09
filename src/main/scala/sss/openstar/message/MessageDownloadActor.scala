package sss.openstar.message

import akka.actor.{Actor, ActorContext, ActorLogging, ActorRef, Props}
import sss.ancillary.Guid
import sss.openstar.{BusEvent, UniqueNodeIdentifier}
import sss.openstar.network.MessageEventBus

import scala.concurrent.duration.FiniteDuration

object MessageDownloadActor {

  /** A message delivered for forWho, waiting to be processed by forWho's inbox. */
  case class NewMessageDownloaded(forWho: UniqueNodeIdentifier, msg: Message) extends BusEvent

  /** Asks for every unprocessed message of who to be published again, after the delay if any. */
  case class PublishUnProcessedMessages(who: UniqueNodeIdentifier, delay: Option[FiniteDuration] = None) extends BusEvent

  case class MessageProcessed(who: UniqueNodeIdentifier, guid: Guid) extends BusEvent

  def props(cache: MessageDownloadPersistCache)(implicit events: MessageEventBus): Props =
    Props(classOf[MessageDownloadActor], cache, events)

  def apply(cache: MessageDownloadPersistCache)(implicit context: ActorContext, events: MessageEventBus): ActorRef =
    context.actorOf(props(cache), "MessageDownloadActor")
}

/**
  * Keeps the envelopes delivered to this node in the persist cache and publishes each as
  * NewMessageDownloaded until its recipient's inbox reports it processed.
  */
class MessageDownloadActor(cache: MessageDownloadPersistCache, events: MessageEventBus) extends Actor with ActorLogging {

  import MessageDownloadActor._
  import context.dispatcher

  override def preStart(): Unit = {
    super.preStart()
    events.subscribe(classOf[PaywallEnvelope])
    events.subscribe(classOf[PublishUnProcessedMessages])
    events.subscribe(classOf[MessageProcessed])
  }

  override def receive: Receive = {
    case PaywallEnvelope(_, to, msg) =>
      if (cache.persist(to, msg)) events.publish(NewMessageDownloaded(to, msg))
      else log.debug("Already holding {} for {}", msg.guid, to)

    case PublishUnProcessedMessages(who, Some(delay)) =>
      context.system.scheduler.scheduleOnce(delay, self, PublishUnProcessedMessages(who))

    case PublishUnProcessedMessages(who, None) =>
      cache.unprocessed(who).foreach(m => events.publish(NewMessageDownloaded(who, m)))

    case MessageProcessed(who, guid) =>
      cache.remove(who, guid)
  }
}
