/*
 * Merges an incoming tic-tac-toe message into the current one. The new board is accepted only when
 * both player names match, the turn passes to the other player, and the board adds at most one
 * filled cell. TicTacToeGameMessage.apply checks the players and the turn order, then hands the
 * boards to GameState.apply to check the move. Every rejection is logged and returns the current
 * object unchanged. GameState works out its outcome from the eight winning lines and the
 * filled-cell count, and refuses moves once the game has ended.
 */
package sss.openstar.message.payloads

import sss.ancillary.Logging
import sss.openstar.message.MessageComposite
import sss.openstar.message.MessageUpdater

case class TicTacToeGameMessage(originator: String,
                                opponent: String,
                                moverSig: Array[Byte],
                                nextMover: String,
                                gameState: TicTacToeGameMessage.GameState
                               ) extends MessageComposite with Logging {

  private def isSigOfExpectedMover(sig: Array[Byte], identifier: String): Boolean = {
    val isGood = true
    //TODO check the bloody sig!
    isGood
  }

  override def apply[C](m: MessageUpdater): C = {
    m match {
      case TicTacToeGameMessage(orig, oppo, mvrSg, nxtMvr, state) =>

        // Both player names must match exactly, or the incoming message is ignored.
        if (originator != orig || oppo != opponent) {
          log.error("This TicTacToe has {},{} and that's not compatible with {}, {}", originator, opponent, orig, oppo)
          this
        } else if (!isSigOfExpectedMover(mvrSg, nextMover)) {
          log.error("This TicTacToe has a bad sig, not from {}, reject move", nextMover)
          this
        } else if (!((nextMover == opponent && nxtMvr == originator) ||
          (nextMover == originator && nxtMvr == opponent))) {
          // Reached when the incoming next mover is not the other player, for example when both
          // messages name the originator to move.
          log.error("This TicTacToe has a bad next mover {}, reject move", nextMover)
          this
        } else {
          // A rejected move leaves the board as it is, and the turn with it
          val nextState = gameState(state)
          // Reference equality works because GameState.apply returns its own receiver on
          // rejection. An accepted board, even one equal in content, is a different instance, so
          // the turn passes.
          if (nextState eq gameState) this else copy(gameState = nextState, nextMover = nxtMvr)
        }

      case _ =>
        log.error("TicTacToecould not merge {}", m.getClass)
        this
    }

  }.asInstanceOf[C]

}

object TicTacToeGameMessage {

  object TicTacToeState extends Enumeration {
    val notOver, xWinner, oWinner, noWinner = Value
  }

  import TicTacToeState._
  private val maxMoves: Int = 9
  private val r1c1: Byte = 0
  private val r1c2: Byte = 1
  private val r1c3: Byte = 2
  private val r2c1: Byte = 3
  private val r2c2: Byte = 4
  private val r2c3: Byte = 5
  private val r3c1: Byte = 6
  private val r3c2: Byte = 7
  private val r3c3: Byte = 8

  /**
   * Cells are numbered 0 to 8 row by row. The list holds three rows, three columns and two
   * diagonals, and its order decides which line is reported first.
   */
  private val winningCombos: Seq[Seq[Byte]] = Seq(
    Seq(r1c1, r1c2, r1c3),
    Seq(r2c1, r2c2, r2c3),
    Seq(r3c1, r3c2, r3c3),

    Seq(r1c1, r2c1, r3c1),
    Seq(r1c2, r2c2, r3c2),
    Seq(r1c3, r2c3, r3c3),

    Seq(r1c1, r2c2, r3c3),
    Seq(r3c1, r2c2, r1c3)
  )

  val x : Byte = 1
  val o : Byte = 0

  private val initialState = Seq.fill[Option[Byte]](maxMoves)(None)
  case class GameState(boardState: Seq[Option[Byte]] = initialState) extends Logging {

    // A board without exactly nine cells throws IllegalArgumentException when constructed.
    require(boardState.size == maxMoves, s"Tic Tac Toe needs $maxMoves states, not ${boardState.size}")

    /**
     * Returns a result only when all three cells hold the same mark; for example, x in cells 0, 4
     * and 8 gives (xWinner, Seq(0,4,8)).
     */
    def checkCombo(winCombo: Seq[Byte]): Option[(TicTacToeState.Value, Seq[Byte])] = {
      (boardState(winCombo(0)),
        boardState(winCombo(1)),
        boardState(winCombo(2))) match {
        case (Some(`o`), Some(`o`), Some(`o`)) => Some((TicTacToeState.oWinner, winCombo))
        case (Some(`x`), Some(`x`), Some(`x`)) => Some((TicTacToeState.xWinner, winCombo))
        case _ => None
      }
    }

    lazy val numMoves: Int = {
      boardState.foldLeft(0) { (acc, e) =>
        if (e.isDefined) acc + 1 else acc
      }
    }

    /**
     * The first complete line decides the winner. Otherwise nine filled cells is a draw, and
     * anything less is still in play.
     */
    val state: (TicTacToeState.Value, Option[Seq[Byte]]) = winningCombos.view.flatMap {
      checkCombo(_)
    }.headOption match {
      case Some((winner, winningLine)) => (winner, Some(winningLine))
      case None => if (numMoves == maxMoves) (noWinner, None) else (notOver, None)
    }

    def apply(nextState: GameState): GameState = {
      if (state._1 == notOver) {
        var moveCount = 0
        val isGoodMove = {
          // Filled cells must stay identical, and at most one empty cell may become filled.
          // moveCount tracks those fills, and forall stops at the first false.
          boardState.zip(nextState.boardState).forall {
            case (Some(s1), Some(s2)) if (s1 == s2) => true
            case (None, None) => true
            // A filled cell that changes mark or is cleared fails the move.
            case (Some(_), _) => false
            case (None, Some(_)) if (moveCount < 1) =>
              moveCount += 1
              true
            case _ => false
          }
        }
        if (isGoodMove) nextState
        else {
          log.error("Foiled attempted cheating move.")
          this
        }
      } else {
        log.error("Attempted move on already ended game.")
        this
      }
    }
  }

}
