/*
 * Answers createLink requests by passing the user, tag, key type and description to the remote key
 * API and returning its result stream.
 */
package sss.openstar.rpc

import akka.NotUsed
import akka.stream.scaladsl.Source
import sss.openstar.account.impl.authplus.RemoteKeyApi
import sss.openstar.ui.rpc._

class AuthPlusRpcImpl(remoteKeyApi: RemoteKeyApi) extends AuthPlusService {

  override def createLink(in: CreateLinkMessage): Source[CreateLinkResult, NotUsed] = {

    // userTag must be present, because each get throws on a missing one before the remote call
    // starts.
    remoteKeyApi.remoteCall.createLink(
      in.userTag.get.user,
      in.userTag.get.tag,
      in.userTag.get.keyType,
      "Openstar Identity Key",
      in.description
    )
  }
}
