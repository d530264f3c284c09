/*
 * Serializes a tic-tac-toe game message. GameStateSerializer first encodes the board as a sequence
 * of optional bytes. That encoding is then embedded as a byte array after the originator,
 * opponent, mover signature and next mover.
 */
package sss.openstar.message.payloads.serialize

import sss.ancillary.Serialize.{ByteArrayDeSerialize, ByteArraySerializer, ByteDeSerialize, ByteSerializer, OptionDeSerialize, OptionSerializer, SequenceDeSerialize, SequenceSerializer, SerializeHelper, Serializer, StringDeSerialize, StringSerializer}
import sss.openstar.message.payloads.TicTacToeGameMessage
import sss.openstar.message.payloads.TicTacToeGameMessage.GameState

object GameStateSerializer extends Serializer[GameState] {
  override def toBytes(t: GameState): Array[Byte] =
    // Each board entry is wrapped in OptionSerializer, so a None entry survives the round trip
    // instead of being skipped.
    SequenceSerializer(t.boardState map (OptionSerializer(_)(ByteSerializer))).toBytes

  override def fromBytes(b: Array[Byte]): GameState = {
    GameState(b.extract(SequenceDeSerialize(_.extract(OptionDeSerialize(ByteDeSerialize)))))
  }
}

object TicTacToeGameSerializer
    extends Serializer[TicTacToeGameMessage] {
  override def toBytes(t: TicTacToeGameMessage): Array[Byte] =
    // The write order must match fromBytes exactly: originator, opponent, moverSig, nextMover,
    // then the nested game-state bytes.
    StringSerializer(t.originator) ++
      StringSerializer(t.opponent) ++
      ByteArraySerializer(t.moverSig) ++
      StringSerializer(t.nextMover) ++
      ByteArraySerializer(GameStateSerializer.toBytes(t.gameState)).toBytes

  override def fromBytes(b: Array[Byte]): TicTacToeGameMessage = {
    // The last field is decoded in two stages: first as a byte array, then by GameStateSerializer
    // into a GameState.
    val extracted = b.extract(
      StringDeSerialize,
      StringDeSerialize,
      ByteArrayDeSerialize,
      StringDeSerialize,
      ByteArrayDeSerialize(GameStateSerializer.fromBytes(_)))
    TicTacToeGameMessage(
      extracted._1,
      extracted._2,
      extracted._3,
      extracted._4,
      extracted._5)
  }
}
