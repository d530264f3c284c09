/*
 * Builds, on first use, a message signing client from a gRPC config name, plus a RemoteKeyApiCall
 * that shares it along with the source URL and implicit third-party details.
 */
package sss.openstar.account.impl.authplus

import akka.actor.ActorSystem
import iog.psg.client.messagesigning.ThirdPartyMessageSigningClient
import iog.psg.client.messagesigning.ThirdPartyMessageSigningClient.ThirdPartyDetails

class RemoteKeyApi(thirdPartyDetails: ThirdPartyDetails, val sourceUrl: String, grpcClientConfigName : String = "message.SigningService")(implicit as : ActorSystem) {
  /**
   * Made implicit so it fills RemoteKeyApiCall's implicit parameter.
   */
  implicit val thirdParty: ThirdPartyDetails = thirdPartyDetails

  private lazy val client: ThirdPartyMessageSigningClient = ThirdPartyMessageSigningClient(grpcClientConfigName)
  lazy val remoteCall: RemoteKeyApiCall = new RemoteKeyApiCall(client, sourceUrl)
}
