/*
 * Checks the two ways a session learns of new activity. The bridge's event stream reports the new
 * balance and the new message id and ends on logout. A Web Push subscription given at login is
 * received here by a local HTTP server.
 */
package sss.openstar.node

import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import akka.stream.scaladsl.Sink
import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import sss.openstar.ui.rpc._
import TestNode._
import MessagesTest._

import scala.jdk.CollectionConverters._

class NotificationsTest {

  @Test
  def sessionEventsGiveNewBalanceAndMessageAndEndOnLogout(): Unit = {
    val (a, sa) = newUser("ea")
    val (b, sb) = newUser("eb")
    val events = new LinkedBlockingQueue[Event.Event]()
    // Events are collected on a queue; done completes when the node ends the stream.
    val done = bridge.getEvents(SessId(sa)).runForeach(e => events.add(e.event))
    Thread.sleep(1000) // the node subscribes the session's event source
    assertTrue(send(sb, "ping", 2, Seq(a)).getValue)
    val id = received(sa, b).id
    // The bounty of 2 takes a from 10 to 12, which arrives as a NewBalance event.
    eventually(events.asScala.toSet)(_.contains(Event.Event.NewBalance(12L)))
    assertTrue(events.contains(Event.Event.Msg(id)))
    assertTrue(await(bridge.logout(SessId(sa))).getValue)
    // Waiting on done shows that logout ended the event stream.
    await(done)
  }

  @Test
  def webPushReachesTheSubscribedBrowserWhenAMessageArrives(): Unit = {
    val pushes = new LinkedBlockingQueue[(String, Array[Byte])]()
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/push", ex => {
      pushes.add(ex.getRequestHeaders.getFirst("Content-Encoding") -> ex.getRequestBody.readAllBytes())
      // Answers 201 with -1, which sends no response body.
      ex.sendResponseHeaders(201, -1)
      ex.close()
    })
    server.start()
    try {
      val (p, sp) = newUser("wp")
      val (_, sq) = newUser("wq")
      val auth = new Array[Byte](16)
      new SecureRandom().nextBytes(auth)
      // the uncompressed P-256 point closes the key's X.509 encoding
      val p256dh = UsersTest.ecKeys().getPublic.getEncoded.takeRight(65)
      val b64 = Base64.getEncoder
      val sub = SubscriptionMessage(s"http://127.0.0.1:${server.getAddress.getPort}/push", b64.encodeToString(p256dh), b64.encodeToString(auth))
      // Logs out and logs in again with the subscription, so the node takes the subscription from
      // the new login.
      await(bridge.logout(SessId(sp)))
      val login = LoginMessage(sp, p, "defaultTag", "EncryptedKeyFileAccountSigner", Some(password), Some(sub))
      assertEquals(sp, await(bridge.login(login).runWith(Sink.head)).getSessId)
      assertTrue(send(sq, "knock knock", 0, Seq(p)).getValue)
      val (encoding, body) = pushes.poll(30, TimeUnit.SECONDS)
      // The push arrives with the aesgcm content encoding.
      assertEquals("aesgcm", encoding)
      assertTrue(body.length > 16) // an encrypted record and its tag
    } finally server.stop(0)
  }
}
