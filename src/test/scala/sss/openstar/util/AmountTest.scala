/*
 * Checks Amount arithmetic through a minimal TestAmount whose newAmount rebuilds the case class.
 * Results are read with get and isFailure, and any result past Long.MaxValue or below zero fails.
 */
package sss.openstar.util

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import sss.openstar.Currency

class AmountTest {

  case class TestAmount(value: Long) extends Amount {
    type C = Currency
    def newAmount(value: Long): Amount = TestAmount(value)
  }

  @Test
  def arithmeticKeepsTheCurrency(): Unit = {
    assertEquals(TestAmount(15), (TestAmount(5) * 3).get)
    assertEquals(TestAmount(7), (TestAmount(5) + 2).get)
  }

  @Test
  def arithmeticFailsOnOverflowOrNegative(): Unit = {
    assertTrue((TestAmount(Long.MaxValue) + 1).isFailure)
    // (Long.MaxValue / 2 + 1) * 2 works out to 4611686018427387904 * 2, which is Long.MaxValue +
    // 1, so this overflows by exactly one.
    assertTrue((TestAmount(Long.MaxValue / 2 + 1) * 2).isFailure)
    assertTrue((TestAmount(5) + -6).isFailure)
    assertTrue((TestAmount(5) * -1).isFailure)
  }
}
