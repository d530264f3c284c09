/*
 * Adapts the third-party message signing client for the account layer. createLink maps the
 * client's link-creation stream into CreateLinkResult values, and requestSignature hands a
 * signature request straight to the client. The source URL and third-party details are fixed for
 * each instance.
 */
package sss.openstar.account.impl.authplus

import akka.NotUsed
import akka.stream.scaladsl.Source
import iog.psg.client.messagesigning.{MessageType, ThirdPartyMessageSigningClient}
import iog.psg.client.messagesigning.ThirdPartyMessageSigningClient.ThirdPartyDetails
import iog.psg.messagesigning.keys.KeyType.KeyType
import iog.psg.service.messagesigning.CreateLinkResponse.Either.{NewLink, Problem, QrUrl}
import iog.psg.service.messagesigning.UserSig
import sss.openstar.ui.rpc.{AppError, CreateLinkResult, UserTagKey}

import scala.concurrent.{ExecutionContext, Future}

class RemoteKeyApiCall(private val client: ThirdPartyMessageSigningClient, sourceUrl: String)(implicit private val thirdPartyDetails: ThirdPartyDetails) {

  def createLink(userIdentifier: String, keyTag: String,
                 preferedKeyType: String, nickName: String, description: String):
  Source[CreateLinkResult, NotUsed] = {
    client.createLinkSource(
      userIdentifier, keyTag, sourceUrl, preferedKeyType,
      Seq(), nickName, description).map {
      case response =>
        // Each response maps to one result. A problem becomes an AppError with its code and
        // message, and a QR URL passes through as Url. A new link becomes a UserTagKey from the
        // returned identifier, key and type plus the caller's keyTag. Any other case becomes
        // Empty.
        response.either match {
          case Problem(value) =>
            CreateLinkResult.of(CreateLinkResult.Either.Problem(AppError.of(value.code, value.msg)))
          case QrUrl(value) =>
            CreateLinkResult.of(CreateLinkResult.Either.Url(value))
          case NewLink(value) =>
            CreateLinkResult.of(CreateLinkResult.Either.WhoTagKey(UserTagKey.of(value.userIdentifier, keyTag, value.publicKey, value.keyType)))
          case _ =>
            CreateLinkResult.of(CreateLinkResult.Either.Empty)
        }
    }
  }
  /**
   * Delegates to the client, whose future completes with the user's signature.
   */
  def requestSignature(clientPublicKey: Array[Byte], keyType: KeyType, msgHash: MessageType, userIdentifier: String, tagForSig: String, description: String, trackingId: Int)(implicit ec: ExecutionContext): Future[UserSig] = {
    client.requestSignature(clientPublicKey,
      keyType, msgHash, userIdentifier, tagForSig, description, trackingId)
  }
}
