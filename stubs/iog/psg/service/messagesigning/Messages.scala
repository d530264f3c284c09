// Stand-in for the generated message classes of the remote message-signing service (iog.psg.service.messagesigning).
package iog.psg.service.messagesigning

import com.google.protobuf.ByteString

case class UserSig(signature: ByteString)

case class Problem(code: String, msg: String)

case class LinkMessage(userIdentifier: String, publicKey: ByteString, keyType: String)

case class CreateLinkResponse(either: CreateLinkResponse.Either)

object CreateLinkResponse {
  sealed trait Either

  object Either {
    case class Problem(value: iog.psg.service.messagesigning.Problem) extends Either
    case class QrUrl(value: String) extends Either
    case class NewLink(value: LinkMessage) extends Either
  }
}
