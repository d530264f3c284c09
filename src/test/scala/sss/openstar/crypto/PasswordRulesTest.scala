/*
 * Checks that isValidPassword accepts passwords with upper and lower case, digits and a symbol. It
 * refuses passwords missing one of these, and the seven-character one that has them all.
 */
package sss.openstar.crypto

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import sss.openstar.crypto.password.PasswordRules.isValidPassword

class PasswordRulesTest {

  @Test
  def acceptsPasswordsWithAllCharacterClasses(): Unit = {
    assertTrue(isValidPassword("Password10!"))
    assertTrue(isValidPassword("passworD10!"))
  }

  @Test
  def refusesPasswordsMissingARule(): Unit =
    Seq("password", "Pass10!", "password10!", "PASSWORD10!", "Password!!", "Password10") foreach { p =>
      assertFalse(isValidPassword(p), p)
    }
}
