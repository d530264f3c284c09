/*
 * Round-trips each MessageComposite kind through MessagePayloadDecoder and checks how the message
 * processors treat threaded encrypted messages and tic-tac-toe moves. A composite is encoded with
 * toPayload, decoded with fromPayload and encoded again to the same payload, while reversed
 * payload bytes must fail to decode. The merge test feeds Add and Update results to
 * defaultHandleConsumeResults against an in-memory box. The outgoing test inspects the results
 * built for a reply. The last test shows a game message accepting a next state with one new mark
 * and refusing two or three.
 */
package sss.openstar.message

import akka.actor.ActorSystem
import akka.util.ByteString
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import scorex.crypto.signatures.Signature
import sss.ancillary.Guid
import sss.db.Db
import sss.openstar.account.NodeIdTag
import sss.openstar.balanceledger.TxIndex
import sss.openstar.crypto.CBCEncryption
import sss.openstar.message.MessagePayloadDecoder.{fromPayload, toPayload}
import sss.openstar.message.MessageProcessorUtils.defaultHandleConsumeResults
import sss.openstar.message.payloads.MessageEcryption.{EmbeddedBounty, EncryptedMessage, EncryptedSessionKey}
import sss.openstar.message.payloads.TicTacToeGameMessage.GameState
import sss.openstar.message.payloads._
import sss.openstar.network.MessageEventBus
import sss.openstar.quorumledger.AddNodeId
import sss.openstar.ui.rpc

import scala.util.Success

class MessagePayloadDecoderTest {

  /**
   * Fixes the bounty, sender, session key, ciphertext and IV, so two messages built here differ
   * only in guid and child guids.
   */
  private def encrypted(guid: Guid = Guid(), children: Seq[Guid] = Nil) = EncryptedMessage(
    Some(EmbeddedBounty(5, 100, TxIndex(Array[Byte](1, 2, 3), 1))),
    NodeIdTag("alice"),
    Seq(EncryptedSessionKey(NodeIdTag("bob", "phone"), ByteString(Array.fill[Byte](16)(1)), ByteString(Array.fill[Byte](32)(2)))),
    ByteString(9, 8, 7),
    CBCEncryption.initVector(Array.fill[Byte](16)(4)),
    guid,
    children)

  /**
   * A payload nested inside the PaywalledMessage; its decoded form is compared with it after the
   * loop.
   */
  private val inner = toPayload(NewContactMessage("alice", "bob", Some(ByteString(1, 2)), "friends", Signature(Array[Byte](5, 6))))

  private val composites: Seq[MessageComposite] = Seq(
    encrypted(children = Seq(Guid())),
    NewContactMessage("alice", "bob", None, "friends", Signature(Array[Byte](5, 6))),
    CompletedNewContactMessage("alice", None, "bob", "friends", "family", Some(ByteString(3))),
    NewQuorumMemberMessage(AddNodeId("carol"), Set("alice", "bob"), Map("alice" -> Array[Byte](1))),
    PaywalledMessage(Some("alice"), Some(TxIndex(Array[Byte](4), 0)), inner),
    TicTacToeGameMessage("alice", "bob", Array[Byte](1), "bob", GameState(Seq(Some(TicTacToeGameMessage.x)) ++ Seq.fill(8)(None)))
  )

  @Test
  def everyPayloadTypeDecodesBackToItsComposite(): Unit = {
    val payloads = composites.map(toPayload)
    // Each composite has its own payload type, so the six cases cover six distinct types.
    assertEquals(composites.size, payloads.map(_.payloadType).distinct.size)
    composites.zip(payloads).foreach { case (c, p) =>
      val decoded = fromPayload(p).get
      assertEquals(c.getClass, decoded.getClass)
      assertEquals(p, toPayload(decoded))
      // The decoder's MessagePayloadType and the RPC enum give the same name for each type number.
      assertEquals(MessagePayloadDecoder.MessagePayloadType(p.payloadType).toString, rpc.MessagePayloadType(p.payloadType).toString)
      // fromPayload returns an Option: reversed bytes yield None rather than an exception.
      assertEquals(None, fromPayload(p.copy(payload = p.payload.reverse)))
    }
    val PaywalledMessage(_, _, decodedInner) = fromPayload(payloads(4)).get
    assertEquals(inner, decodedInner)
  }

  @Test
  def updateMergesTheChildIntoItsParent(): Unit = {
    implicit val system: ActorSystem = ActorSystem("merge")
    try {
      implicit val db: Db = MessageInBoxTest.testDb("merge")
      implicit val events: MessageEventBus = new MessageEventBus
      // A UtxoWatch that returns whatever index it is given, wrapped in Success.
      implicit val watch: UtxoWatch = i => Success(i)
      implicit val box: MessageInBox = MessageInBox("bob")
      val (grandParent, parentGuid, childGuid) = (Guid(), Guid(), Guid())
      val parent = Message(toPayload(encrypted(parentGuid)), parentGuid, Some(grandParent))
      val child = Message(toPayload(encrypted(childGuid)), childGuid, Some(parentGuid))

      // Update(child, parent) merges the child into the parent. The stored parent keeps
      // grandParent as its own parent and gains the child's guid in childGuids, while the child
      // stays in the box.
      defaultHandleConsumeResults(Seq(Add(parent), Add(child), Update(child.guid, parent.guid)))

      val merged = box.find(parent.guid).get.msg
      assertEquals(Some(grandParent), merged.parentGuid)
      assertEquals(Seq(childGuid), fromPayload(merged.msgPayload).get.asInstanceOf[EncryptedMessage].childGuids)
      assertTrue(box.find(child.guid).isDefined)
    } finally system.terminate()
  }

  @Test
  def aSentReplyIsAddedAsSentAndMergedIntoItsParent(): Unit = {
    val (parentGuid, childGuid) = (Guid(), Guid())
    val parent = ExpandedComposite(encrypted(parentGuid), parentGuid, toPayload(encrypted(parentGuid)))
    val child = ExpandedComposite(encrypted(childGuid), childGuid, toPayload(encrypted(childGuid)))
    val results = OutgoingMessageProcessorUtil.defaultOutgoingMessageConsumer(ExpandedMessage(child, Some(parent)))
    // With Watch results dropped, a reply yields two results: an AddSent of the child with its
    // parent guid set, then the Update that merges it into the parent.
    assertEquals(Seq(AddSent(Message(child.payload, childGuid, Some(parentGuid))), Update(childGuid, parentGuid)),
      results.filterNot(_.isInstanceOf[Watch]))
  }

  @Test
  def ticTacToeTakesOneNewMarkATurnAndARefusedMoveKeepsTheTurn(): Unit = {
    import TicTacToeGameMessage.{o, x}
    // Pads the given marks with None to the nine cells of the board.
    def board(marks: Byte*) = GameState(marks.map(Option(_)) ++ Seq.fill(9 - marks.size)(None))
    val game = TicTacToeGameMessage("alice", "bob", Array[Byte](1), "bob", board(x))
    def move(b: GameState) = {
      // Applies the game to a candidate copy with the proposed board and alice to move. The
      // resulting state and mover show whether the move was taken.
      val next = game[TicTacToeGameMessage](game.copy(nextMover = "alice", gameState = b))
      (next.gameState, next.nextMover)
    }
    // board(x, o) adds one mark and is accepted, passing the turn to alice. Adding two or three
    // marks is refused, leaving board(x) with bob to move.
    assertEquals((board(x, o), "alice"), move(board(x, o)))
    assertEquals((board(x), "bob"), move(board(x, o, o)))
    assertEquals((board(x), "bob"), move(board(x, o, o, o)))
  }
}
