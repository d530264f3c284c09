/*
 * Wraps an Akka subchannel-classified event bus for BusEvent values, plus a helper actor that
 * watches subscribers. subscribe hands the subscriber to the watcher first, then registers it with
 * the bus. When a watched actor terminates, the watcher removes it from every classifier it had
 * subscribed to.
 */
package sss.openstar.network

import akka.actor.{Actor, ActorRef, ActorRefFactory, Props, Terminated}
import akka.event.{ActorEventBus, SubchannelClassification}
import akka.util.Subclassification
import sss.openstar.BusEvent

/**
  * The node's in-process pub/sub: a subscriber to a class gets every published event of that class
  * or of its subclasses. Subscribers are watched and dropped when they stop.
  */
class MessageEventBus(implicit actorRefFactory: ActorRefFactory) {

  private object bus extends ActorEventBus with SubchannelClassification {
    type Event = BusEvent
    type Classifier = Class[_]

    protected implicit val subclassification: Subclassification[Class[_]] = new Subclassification[Class[_]] {
      def isEqual(x: Class[_], y: Class[_]): Boolean = x == y
      // x counts as a subclass of y when y is assignable from x. A subscriber to a supertype or
      // interface therefore also receives its subtypes' events.
      def isSubclass(x: Class[_], y: Class[_]): Boolean = y.isAssignableFrom(x)
    }

    /**
     * Events are classified by their runtime class, not by the static type at the publish call.
     */
    protected def classify(event: BusEvent): Class[_] = event.getClass

    protected def publish(event: BusEvent, subscriber: ActorRef): Unit = subscriber ! event
  }

  private class Unsubscriber extends Actor {
    override def receive: Receive = {
      case ref: ActorRef => context.watch(ref)
      case Terminated(ref) => bus.unsubscribe(ref)
    }
  }

  private val unsubscriber = actorRefFactory.actorOf(Props(new Unsubscriber))

  def publish(event: BusEvent): Unit = bus.publish(event)

  /**
   * Returns the bus's answer on whether the subscription was added. The watcher is sent the ref on
   * every call, and Akka treats a repeated watch of the same actor as one.
   */
  def subscribe(c: Class[_])(implicit subscriber: ActorRef): Boolean = {
    unsubscriber ! subscriber
    bus.subscribe(subscriber, c)
  }

  def subscribe(c: Class[_], subscriber: ActorRef): Unit = subscribe(c)(subscriber)
}
