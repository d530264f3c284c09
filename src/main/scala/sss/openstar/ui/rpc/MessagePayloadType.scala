package sss.openstar.ui.rpc

/** The type byte of each message payload; the ids are the bytes stored in MessagePayload.payloadType. */
object MessagePayloadType extends Enumeration {
  type MessagePayloadType = Value
  val EncryptedMessageType, NewContactType, CompletedNewContactType, NewQuorumMemberType,
    PaywalledMessageType, TicTacToeGameType = Value
}
