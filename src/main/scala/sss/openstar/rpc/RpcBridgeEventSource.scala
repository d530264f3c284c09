/*
 * Bridges bus events for one user and ledger into an Akka Streams source of RPC Event messages.
 * The companion apply publishes a shutdown for that user before the new bridge actor is created
 * and subscribed, which stops earlier bridges for that user. It then feeds an actorRef source into
 * a BroadcastHub and starts the actor with the source's ActorRef. The actor forwards matching
 * balance, inbox and generic events to the stream and sends an empty heartbeat after 50 quiet
 * seconds. It stops on a shutdown event or when the stream actor terminates.
 */
package sss.openstar.rpc

import akka.NotUsed
import akka.actor._
import akka.stream._
import akka.stream.scaladsl._
import com.google.protobuf.ByteString
import sss.db.Db
import sss.openstar.BusEvent
import sss.openstar.ledger.LedgerId
import sss.openstar.message.{Message, MessageInBox}
import sss.openstar.message.MessageInBoxActor.{InBoxAdd, InBoxUpdate}
import sss.openstar.network.MessageEventBus
import sss.openstar.ui.rpc.{ClientBalance, Event, EventPayload}
import sss.openstar.ui.rpc.Event.Event.Msg
import sss.openstar.wallet.ClientWallet.NewClientBalance
import sss.openstar.wallet.UtxoTracker.NewBalance

import scala.concurrent.duration._
import scala.util.Try

private class RpcBridgeEventSource(bridgeUser: String, ledgerId: LedgerId, streamRef: ActorRef)
                                  (implicit events: MessageEventBus, db: Db)
  extends Actor with ActorLogging {

  import context.dispatcher
  import sss.openstar.rpc.RpcBridgeEventSource._

  /**
   * Holds the pending heartbeat; resetTimeout cancels it before scheduling another, so only one is
   * live.
   */
  private var timeoutHandle: Option[Cancellable] = None

  // Runs in the constructor, so a heartbeat is scheduled even if no event ever arrives.
  resetTimeout()

  val inBox: MessageInBox = MessageInBox(bridgeUser)

  // Watching lets the Terminated case stop this actor once the stream side goes away.
  context.watch(streamRef)
  log.info(s"EventSource started for $bridgeUser")

  private def resetTimeout(): Unit = {
    timeoutHandle.map(_.cancel())
    timeoutHandle =
      Some(context.system.scheduler.scheduleOnce(50 seconds, self, SendTimeout))
  }

  override def preStart(): Unit = {
    super.preStart()
    events.subscribe(classOf[NewClientBalance])
    events.subscribe(classOf[NewBalance])
    events.subscribe(classOf[InBoxUpdate])
    events.subscribe(classOf[InBoxAdd])
    events.subscribe(classOf[RpcBridgeEventSourceShutdown])
    events.subscribe(classOf[RpcBridgeEvent])
  }

  override def postStop(): Unit = {
    timeoutHandle.map(_.cancel())
  }

  override def receive: Receive = {

    // The backticked bridgeUser and the ledger guard keep only this user's events on this ledger;
    // others fall to the debug case.
    case NewBalance(id, `bridgeUser`, bal) if ledgerId == id =>
      streamRef ! Event(Event.Event.NewBalance(bal.value))
      resetTimeout()

    case NewClientBalance(id, `bridgeUser`, cl, bal, delta) if ledgerId == id =>
      streamRef ! Event(Event.Event.NewClientBalance(
        ClientBalance(bal.value, cl, delta.value)))
      resetTimeout()

    case InBoxAdd(`bridgeUser`, msg) =>
      fireMsgUpdate(msg)

    case InBoxUpdate(`bridgeUser`, msg) =>
      fireMsgUpdate(msg)

    case RpcBridgeEventSourceShutdown(`bridgeUser`) =>
      // Status.Success matches completionMatcher in apply, so the stream completes after draining
      // buffered events.
      streamRef ! Status.Success
      context stop self

    // Sent after 50 seconds without an event. Each balance, inbox or heartbeat event restarts the
    // countdown.
    case SendTimeout =>
      //fire heartbeats that the client must ignore
      streamRef ! Event(Event.Event.Empty)
      resetTimeout()

    // Generic events carry no user, so every bridge forwards them; unlike the other cases this one
    // does not reset the heartbeat.
    case e: RpcBridgeEvent =>
      streamRef ! Event(Event.Event
        .GenericEvent(EventPayload(e.eventType, ByteString.copyFrom(e.payload))))
    case Terminated(`streamRef`) =>
      context.stop(self)

    case x => log.debug(x.toString)

  }

  /**
   * A guid the inbox cannot map to an id is logged, not rethrown, and the heartbeat resets either
   * way.
   */
  private def fireMsgUpdate(msg: Message) = {
    Try {
      val id = inBox.guidToId(msg.guid)
      streamRef ! Event(Msg(id))
    }.recover {
      case t: Throwable =>
        log.error(t, s"Got an InBox* for a bad guid?")
    }
    resetTimeout()
  }

}

object RpcBridgeEventSource {

  trait RpcBridgeEvent extends BusEvent {
    def eventType: String
    def payload: Array[Byte]
  }

  private case object SendTimeout

  case class RpcBridgeEventSourceShutdown(user: String) extends BusEvent

  def apply(bridgeUser: String, ledgerId: LedgerId)
           (implicit actorContext: ActorContext,
            events: MessageEventBus,
            db: Db): Source[Event, NotUsed] = {

    events.publish(RpcBridgeEventSourceShutdown(bridgeUser))

    implicit val as: ActorSystem = actorContext.system

    val completionMatcher: PartialFunction[Any, CompletionStrategy] = {
      case Status.Success => CompletionStrategy.draining
    }
    // Being empty, no message fails the stream this way.
    val failureMatcher: PartialFunction[Any, Throwable] = PartialFunction.empty

    val sourceActor: Source[Event, ActorRef] =
      // With an Int.MaxValue buffer, OverflowStrategy.fail applies only once that many events are
      // queued.
      Source.actorRef[Event](completionMatcher, failureMatcher,
        bufferSize = Int.MaxValue,
        overflowStrategy = OverflowStrategy.fail)

    val (sourceRef, outbound) =
      // Keep.both returns the actor ref that feeds the stream and the hub source that the caller
      // reads.
      sourceActor.toMat(BroadcastHub.sink)(Keep.both).run()

    actorContext.actorOf(
      Props(classOf[RpcBridgeEventSource],
        bridgeUser, ledgerId, sourceRef, events, db))

    outbound
  }
}
