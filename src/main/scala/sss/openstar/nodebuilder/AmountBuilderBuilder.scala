/*
 * Maps a currency type to a concrete Amount case class, so generic code can build an amount of the
 * right currency from a raw Long value. The implicit builder reads the currency from its TypeTag.
 */
package sss.openstar.nodebuilder

import sss.openstar.Currency
import sss.openstar.nodebuilder.Currencies.{Ada, Starz, TestStarz}
import sss.openstar.util.{Amount, AmountBuilder}

import scala.reflect.runtime.universe._

trait AmountBuilderBuilder {

  case class AdaAmount(value: Long) extends Amount {
    override type C = Ada
    /**
     * A derived amount keeps the same currency, e.g. AdaAmount(5).newAmount(7) gives AdaAmount(7).
     */
    override def newAmount(value: Long): Amount = AdaAmount(value)
  }

  case class StarzAmount(value: Long) extends Amount {
    override type C = Starz
    override def newAmount(value: Long): Amount = StarzAmount(value)
  }

  case class TestStarzAmount(value: Long) extends Amount {
    override type C = TestStarz
    override def newAmount(value: Long): Amount = TestStarzAmount(value)
  }

  /**
   * Matching happens when the returned builder is applied, not when it is created, and any
   * currency other than these three throws a MatchError.
   */
  implicit def amountBuilder[C <: Currency : TypeTag]: AmountBuilder[C] = (value: Long) => {
    typeOf[C] match {
      case a if a =:= typeOf[Ada] => AdaAmount(value)
      case a if a =:= typeOf[Starz] => StarzAmount(value)
      case a if a =:= typeOf[TestStarz] => TestStarzAmount(value)
    }
  }

}
