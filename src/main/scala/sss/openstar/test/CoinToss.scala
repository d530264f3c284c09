/*
 * Simulates a biased coin whose heads probability is scaled to thousandths and compared with a
 * random draw.
 */
package sss.openstar.test

import CoinToss._

import scala.util.Random

object CoinToss {

  case class Flip(coinToss: CoinToss, isHeads: Boolean) {
    def opt[A](a: A): Option[A] = if(isHeads)Some(a) else None
  }
}

/**
  * @param probabilityOfHead 0.0 to 1.0
  */
case class CoinToss(probabilityOfHead: Double = 0.5) {

  if(probabilityOfHead != 0.0) require(probabilityOfHead >= 0.001, s"Probability must precise to a max of 3 digits $probabilityOfHead")
  require(probabilityOfHead >= 0.0 && probabilityOfHead <= 1.0 , "Probability must be between 0 and 1")
  private val probabilityAsInt: Int = (probabilityOfHead * 1000).toInt
  def flip(): Flip = {
    // For 0.5 the threshold is 500, so draws 1 to 500 of 1 to 999 give heads; 1.0 always gives
    // heads and 0.0 never does.
    Flip(this, Random.between(1, 1000) <= probabilityAsInt)
  }
}
