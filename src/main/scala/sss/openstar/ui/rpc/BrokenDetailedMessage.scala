package sss.openstar.ui.rpc

/** Stands for a message that could not be adapted; no stored message has a negative id. */
object BrokenDetailedMessage {
  val id: Long = -1L
}
