package sss.openstar.util

import java.util.{Collections, LinkedHashMap => JLinkedHashMap, Map => JMap}
import scala.collection.mutable
import scala.jdk.CollectionConverters._

/** A thread-safe map that drops the least recently used entry beyond maxSize. */
object SynchronizedLruMap {
  def apply[K, V](maxSize: Int): mutable.Map[K, V] =
    Collections.synchronizedMap(new JLinkedHashMap[K, V](16, 0.75f, true) {
      override def removeEldestEntry(eldest: JMap.Entry[K, V]): Boolean = size() > maxSize
    }).asScala
}
