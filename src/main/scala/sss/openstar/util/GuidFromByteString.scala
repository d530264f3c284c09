/*
 * apply takes no input and returns the result of Guid() called with no arguments.
 */
package sss.openstar.util

import sss.ancillary.Guid

object GuidFromByteString {
  def apply(): Guid = Guid()
}
