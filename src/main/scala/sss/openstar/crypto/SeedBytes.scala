/*
 * Gives random byte arrays from a SecureRandom created on first use, one per instance of the
 * trait.
 */
package sss.openstar.crypto

import java.security.SecureRandom

trait SeedBytes {
  private lazy val random = new SecureRandom()

  def secureSeed(numBytes: Int): Array[Byte] = {
    val bytes = new Array[Byte](numBytes)
    random.nextBytes(bytes)
    bytes
  }
}

object SeedBytes extends SeedBytes
