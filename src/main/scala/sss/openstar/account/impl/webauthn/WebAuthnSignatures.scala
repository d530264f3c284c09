/*
 * Bridges signature requests to an external WebAuthn responder. Each request stores a timestamped
 * promise under an id, publishes the message on the event bus, and arms a timer that fails the
 * promise after sigDelayToleranceMs. A reply completes the matching promise, and both paths share
 * the concurrent TrieMap.
 */
package sss.openstar.account.impl.webauthn

import scorex.crypto.signatures.Signature
import sss.ancillary.Logging
import sss.openstar.network.MessageEventBus

import java.util.concurrent.{CompletableFuture, TimeUnit, TimeoutException}

import scala.collection.concurrent.TrieMap
import scala.concurrent.{Future, Promise}

class WebAuthnSignatures(sigDelayToleranceMs: Long)(implicit messageEventBus: MessageEventBus) extends Logging {

  /**
   * Maps an id to its request time in ms and its promise; a newer request under the same id
   * replaces the older one.
   */
  private val challengeCache = TrieMap[String, (Long, Promise[Signature])]()

  def respondToSignatureRequest(id: String, signature: Signature): Boolean = {
    val now = System.currentTimeMillis()
    // Prunes stale entries first. With a tolerance of 60000, a request made at 1000 is kept
    // through now = 61000, so a later reply returns false.
    challengeCache.filterInPlace { case (k, v) =>
      v._1 + sigDelayToleranceMs >= now
    }
    val found = challengeCache.remove(id).map { case (_, p) =>
      log.info("Completing sig promise")
      p.trySuccess(signature)
    }
    found.isDefined
  }

  def requestSignature(id: String, message: Array[Byte]): Future[Signature] = {
    val now = System.currentTimeMillis()
    val p = Promise[Signature]()
    challengeCache.put(id, now -> p)
    // A request not answered within the tolerance fails, so its caller stops waiting
    CompletableFuture.delayedExecutor(sigDelayToleranceMs, TimeUnit.MILLISECONDS).execute { () =>
      // The two-argument remove deletes the entry only if it is still this exact pair, so a newer
      // request under the same id stays in place. tryFailure does nothing if the reply already
      // arrived.
      challengeCache.remove(id, now -> p)
      p.tryFailure(new TimeoutException(s"No signature for $id within $sigDelayToleranceMs ms"))
    }
    messageEventBus.publish(WebAuthnSignatureEvent(message))
    p.future
  }
}
