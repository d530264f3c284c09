/*
 * Caches decoded message payloads by message guid in a synchronized LRU map holding up to 5000
 * entries. update decodes and overwrites an entry, remove drops one, and apply fills a missing
 * entry.
 */
package sss.openstar.message

import sss.ancillary.Guid
import sss.openstar.util.SynchronizedLruMap

import scala.collection.mutable

object DecodedMessageCache {

  /**
   * Lazy, so the map is built only on first access.
   */
  private lazy val decodedCache: mutable.Map[Guid, Option[MessageComposite]] =
    SynchronizedLruMap[Guid, Option[MessageComposite]](5000)

  def remove(guid: Guid): Unit = {
    decodedCache.remove(guid)
  }

  def update(m: Message): Unit = {
    decodedCache(m.guid) = {
      MessagePayloadDecoder.fromPayload(m.msgPayload)
    }
  }

  /**
   * Stores a decode under the guid when none is cached, then returns a freshly decoded payload.
   */
  def apply(m: Message): Option[MessageComposite] = {
    decodedCache.getOrElseUpdate(m.guid,
      MessagePayloadDecoder.fromPayload(m.msgPayload))
    MessagePayloadDecoder.fromPayload(m.msgPayload)
  }
}
