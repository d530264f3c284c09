// Stand-in for the client of the remote message-signing service (iog.psg.client.messagesigning): it keeps in
// memory, per user and tag, the key pair made at createLinkSource and signs with it.
package iog.psg.client.messagesigning

import akka.NotUsed
import akka.actor.ActorSystem
import akka.stream.scaladsl.Source
import com.google.protobuf.ByteString
import iog.psg.messagesigning.keys.KeyType.KeyType
import iog.psg.messagesigning.keys.{KeyType, KeyUtilFactory}
import iog.psg.service.messagesigning.CreateLinkResponse.Either.{NewLink, Problem}
import iog.psg.service.messagesigning.{CreateLinkResponse, LinkMessage, UserSig}

import scala.collection.concurrent.TrieMap
import scala.concurrent.Future
import scala.util.Try

sealed trait MessageType
case class NeedHashMessageType(bytes: ByteString) extends MessageType
case class SharedSecretMessageType(bytes: ByteString) extends MessageType

class ThirdPartyMessageSigningClient private (configName: String) {
  import ThirdPartyMessageSigningClient.keyPairs

  def createLinkSource(userIdentifier: String, keyTag: String, sourceUrl: String, preferedKeyType: String,
                       keyTypes: Seq[String], nickName: String, description: String): Source[CreateLinkResponse, NotUsed] =
    Source.single(CreateLinkResponse(
      if (!KeyUtilFactory.supportsKeyType(preferedKeyType))
        Problem(iog.psg.service.messagesigning.Problem("UnsupportedKeyType", s"Key type $preferedKeyType is not supported"))
      else {
        val keyType = KeyType.withName(preferedKeyType)
        val (privateKey, publicKey) = KeyUtilFactory(keyType).createKeyPair()
        keyPairs.put((userIdentifier, keyTag), (keyType, privateKey, publicKey))
        NewLink(LinkMessage(userIdentifier, ByteString.copyFrom(publicKey), preferedKeyType))
      }))

  def requestSignature(clientPublicKey: Array[Byte], keyType: KeyType, msg: MessageType,
                       userIdentifier: String, tagForSig: String, description: String, trackingId: Int): Future[UserSig] =
    Future.fromTry(Try {
      val (kt, privateKey, publicKey) = keyPairs.getOrElse((userIdentifier, tagForSig),
        throw new NoSuchElementException(s"No linked key for $userIdentifier/$tagForSig"))
      require(kt == keyType && java.util.Arrays.equals(publicKey, clientPublicKey),
        s"The linked key of $userIdentifier/$tagForSig is not the $keyType key given")
      val keys = KeyUtilFactory(kt)
      val result = msg match {
        case NeedHashMessageType(bytes) => keys.sign(privateKey, bytes.toByteArray)
        case SharedSecretMessageType(bytes) => keys.createSharedSecret(privateKey, bytes.toByteArray)
      }
      UserSig(ByteString.copyFrom(result))
    })
}

object ThirdPartyMessageSigningClient {

  case class ThirdPartyDetails(thirdPartyId: String)

  private val keyPairs = TrieMap[(String, String), (KeyType, Array[Byte], Array[Byte])]()

  def apply(configName: String)(implicit as: ActorSystem): ThirdPartyMessageSigningClient =
    new ThirdPartyMessageSigningClient(configName)
}
