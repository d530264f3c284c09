/*
 * Sends an HTML5 web push notification to a node's stored browser subscription. pushAndLog looks
 * up the subscription, then push builds a Notification from its endpoint, its auth secret and its
 * decoded EC public key, and sends it on the IO execution context. The result is only logged,
 * except that a 400 reply deletes the stored subscription through Subscriptions.
 */
package sss.openstar.html5push

import java.security._
import java.util.Base64

import nl.martijndwars.webpush.{Notification, PushService}
import org.apache.http.HttpResponse
import org.bouncycastle.jce.ECNamedCurveTable
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.jce.spec.ECPublicKeySpec
import sss.ancillary.Logging
import sss.openstar.UniqueNodeIdentifier
import sss.openstar.html5push.Subscriptions.Subscription
import sss.openstar.util.IOExecutionContext

import scala.concurrent.Future
import scala.util.Success

class Html5Push(html5PushServer: PushService, subscriptions: Subscriptions)
               (implicit ioExecution: IOExecutionContext) extends Logging {

  def getKeyAsBytes(key: String): Array[Byte] = {
    Base64.getDecoder.decode(key)
  }

  private def getPublicKey(key: String): PublicKey = {

    // Registers Bouncy Castle only if it is absent, because the "BC" key factory below needs that
    // provider.
    if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
      Security.addProvider(new BouncyCastleProvider);
    }
    val kf = KeyFactory.getInstance("ECDH", "BC")
    val ecSpec = ECNamedCurveTable.getParameterSpec("secp256r1");
    // The key must be standard Base64 of an encoded point on secp256r1; a bad key throws here, and
    // inside push that fails the Future.
    val point = ecSpec.getCurve().decodePoint(getKeyAsBytes(key))
    val pubSpec = new ECPublicKeySpec(point, ecSpec)
    kf.generatePublic(pubSpec)

  }

  def pushAndLog(who: UniqueNodeIdentifier, msg: String): Unit = {
    // Appends ":/" to the message, so "Hi" is sent as "Hi:/".
    val payload = s"$msg:/"
    subscriptions.retrieve(who) match {
      case Some(s) => pushAndLog(who, payload, s)
      case None => log.debug(s"No html5 subscription found for $who")
    }
  }

  def pushAndLog(who: String, payload: String, sub: Subscription): Unit = {

    push(payload, sub).onComplete({
      // Any status below 299 counts as delivered, and nothing is done.
      case Success(response: HttpResponse) if response != null && response.getStatusLine.getStatusCode < 299 => //happy days
      // A 400 means the subscription is no longer accepted, so it is removed with persist(who,
      // None).
      case Success(response: HttpResponse) if response != null && response.getStatusLine.getStatusCode == 400 =>
        subscriptions.persist(who, None)
        log.warn(s"Failed to send Notification to $who, removed sub: $response")
      // Every other outcome lands here: a null response, any other status, or an exception from
      // building or sending.
      case fail => log.warn(s"Problem sending HTML5 Notification to $who, $fail")
    })(ioExecution.ec)

  }

  def push(payload: String, sub: Subscription): Future[HttpResponse] = {
    Future {
      val n = Notification.builder()
        .userAuth(sub.auth)
        .userPublicKey(getPublicKey(sub.key))
        .endpoint(sub.endpoint)
        .payload(payload).build()

      html5PushServer.send(n)
    }(ioExecution.ec)
  }

}
