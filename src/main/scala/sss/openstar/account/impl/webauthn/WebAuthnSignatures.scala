package sss.openstar.account.impl.webauthn

import scorex.crypto.signatures.Signature
import sss.ancillary.Logging
import sss.openstar.network.MessageEventBus

import scala.collection.concurrent.TrieMap
import scala.concurrent.{Future, Promise}

class WebAuthnSignatures(sigDelayToleranceMs: Long)(implicit messageEventBus: MessageEventBus) extends Logging {

  private val challengeCache = TrieMap[String, (Long, Promise[Signature])]()

  def respondToSignatureRequest(id: String, signature: Signature): Boolean = {
    val now = System.currentTimeMillis()
    // Entries past their tolerance are dropped before the lookup. With requests at 1000 and a
    // tolerance of 500, an entry lasts until now reaches 1500.
    challengeCache.filterInPlace { case (k, v) =>
      v._1 + sigDelayToleranceMs >= now
    }
    val found = challengeCache.remove(id).map { case (_, p) =>
      log.info("Completing sig promise")
      p.success(signature)
    }
    found.isDefined
  }

  def requestSignature(id: String, message: Array[Byte]): Future[Signature] = {
    val now = System.currentTimeMillis()
    val p = Promise[Signature]()
    challengeCache.put(id, now -> p)
    messageEventBus.publish(WebAuthnSignatureEvent(message))
    p.future
  }
}
