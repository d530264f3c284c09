package sss.openstar.account

/** Names one key of one identity: the identity and the tag of the key. */
case class NodeIdTag(nodeId: String, tag: String = NodeIdTag.defaultTag)

object NodeIdTag {
  val defaultTag: String = "defaultTag"
}
