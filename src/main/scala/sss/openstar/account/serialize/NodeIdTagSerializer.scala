/*
 * Serializes a NodeIdTag as its nodeId string followed by its tag string, and reads them back in
 * that order.
 */
package sss.openstar.account.serialize

import sss.ancillary.Serialize.{SerializeHelper, Serializer, StringDeSerialize, StringSerializer}
import sss.openstar.account.NodeIdTag

object NodeIdTagSerializer extends Serializer[NodeIdTag] {

  override def toBytes(t: NodeIdTag): Array[Byte] = (StringSerializer(t.nodeId) ++ StringSerializer(t.tag)).toBytes

  override def fromBytes(b: Array[Byte]): NodeIdTag = {
    val (nodeId, tag) = b.extract(StringDeSerialize, StringDeSerialize)
    NodeIdTag(nodeId, tag)
  }
}
