package sss.openstar.rpc

import sss.ancillary.Guid
import sss.openstar.rpc.MessageAdapter.AdaptedMessage
import sss.openstar.ui.rpc.{DisplayMessage, MilliUtils, SeqLong}

import scala.util.Try

object DisplayMessageAdapter {

  object Ops {
    final implicit class ToMsgDisplay(val adapted: AdaptedMessage) extends AnyVal {
      /**
       * Child Guids pass through guidToId in their original order, and the ids become the ChildIds
       * branch (children no longer held are left out); msgType is sent as its numeric id.
       */
      def toDisplay(guidToId: Guid => Long): DisplayMessage = {
        import adapted._
        DisplayMessage(
          index,
          coins,
          from,
          description,
          MilliUtils.getAsMilli(receivedAt),
          msgType.id,
          DisplayMessage.Either.ChildIds(SeqLong(children.flatMap(g => Try(guidToId(g)).toOption)))
        )
      }
    }
  }
}
