/*
 * Checks that subscribing a MessageEventBus to a trait delivers published events of its subtypes
 * and nothing else. The Collector actor subscribes in preStart and then puts a marker on the
 * blocking queue, so the test publishes only after the subscription exists. Every event the actor
 * receives goes onto that same queue for the test to poll.
 */
package sss.openstar.message

import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import akka.actor.{Actor, ActorSystem, Props}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}
import sss.openstar.BusEvent
import sss.openstar.network.MessageEventBus

object MessageEventBusTest {
  trait ParentEvent extends BusEvent
  case class ChildEvent(n: Int) extends ParentEvent
  case class OtherEvent(n: Int) extends BusEvent

  class Collector(events: MessageEventBus, q: LinkedBlockingQueue[Any]) extends Actor {
    override def preStart(): Unit = {
      events.subscribe(classOf[ParentEvent])
      q.put("subscribed")
    }
    override def receive: Receive = { case e => q.put(e) }
  }
}

class MessageEventBusTest {
  import MessageEventBusTest._

  private implicit val system: ActorSystem = ActorSystem("MessageEventBusTest")

  @AfterEach
  def stop(): Unit = system.terminate()

  @Test
  def parentTypeSubscriberGetsSubtypesOnly(): Unit = {
    val events = new MessageEventBus
    val q = new LinkedBlockingQueue[Any]()
    system.actorOf(Props(new Collector(events, q)))
    assertEquals("subscribed", q.poll(5, TimeUnit.SECONDS))
    events.publish(OtherEvent(1))
    events.publish(ChildEvent(2))
    assertEquals(ChildEvent(2), q.poll(5, TimeUnit.SECONDS))
    // An empty 200 ms poll shows OtherEvent, which is no ParentEvent, never arrived.
    assertNull(q.poll(200, TimeUnit.MILLISECONDS))
  }
}
