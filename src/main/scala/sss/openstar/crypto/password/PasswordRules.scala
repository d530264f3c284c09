/*
 * Checks a password against length and character-class rules; descriptiveMessage states the same
 * rules for users.
 */
package sss.openstar.crypto.password

object PasswordRules {

  private val MinLength = 8

  val descriptiveMessage: String =
    s"be at least $MinLength characters long with an upper case letter, a lower case letter, a digit and a symbol"

  def isValidPassword(password: String): Boolean =
    // Whitespace doesn't count as a symbol, so "Abcdefg1 " fails.
    password.length >= MinLength &&
      password.exists(_.isUpper) &&
      password.exists(_.isLower) &&
      password.exists(_.isDigit) &&
      password.exists(c => !c.isLetterOrDigit && !c.isWhitespace)
}
