/*
 * Akka actor that turns each NewMessageDownloaded event on the message bus into an HTML5 push for
 * that message's recipient.
 */
package sss.openstar.html5push

import akka.actor.{Actor, ActorContext, ActorRef, Props}
import sss.openstar.message.MessageDownloadActor.NewMessageDownloaded
import sss.openstar.network.MessageEventBus

object Html5PushActor {
  def props(html5Push: Html5Push, events: MessageEventBus): Props =
    Props(classOf[Html5PushActor], html5Push, events)

  def apply(props: Props)(implicit actorContext: ActorContext): ActorRef =
    // The fixed name allows only one such child per parent context.
    actorContext.actorOf(props, "Html5PushActor")
}

class Html5PushActor(html5Push: Html5Push, events: MessageEventBus) extends Actor{

  override def preStart(): Unit = {
    super.preStart()
    // Subscribes on start so that download events reach receive.
    events.subscribe(classOf[NewMessageDownloaded])
  }

  override def receive: Receive = {

    case NewMessageDownloaded(forWho, _) =>
      html5Push.pushAndLog(forWho, "New Encrypted Message Received")

  }
}
