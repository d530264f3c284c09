/*
 * Defines traits for updaters identified by a guid and for types that expose child guids.
 */
package sss.openstar.message.payloads

import sss.ancillary.Guid
import sss.openstar.message.MessageUpdater

object ThreadedMessage {

  trait Threadable extends MessageUpdater {

    val guid: Guid

  }

  trait Threaded {

    val childGuids: Seq[Guid]

  }
}
