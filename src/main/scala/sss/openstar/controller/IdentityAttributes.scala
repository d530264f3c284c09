/*
 * Helpers over identity attributes. One checks a presented bearer secret against the hashed
 * BearerAuthorizationAttribute an identity holds. The other publishes an attachments base url as a
 * signed SetAttribute tx unless that attribute is already listed.
 */
package sss.openstar.controller

import sss.ancillary.ByteArrayEncodedStrOps.Base64StrToByteArray
import sss.openstar.account.NodeIdentity
import sss.openstar.chains.TxWriterActor.InternalTxResult
import sss.openstar.identityledger.{AttachmentsBaseUrlAttribute, BearerAuthorizationAttribute, IdentityServiceQuery, SetAttribute}
import sss.openstar.tools.SendTxSupport.SendTx
import sss.openstar.util.HashedSecret

import java.security.MessageDigest
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

object IdentityAttributes {

  /** True if the secret (url-safe base64, as handed out) hashes to the identity's bearer attribute. */
  def validateSecret(identity: String, secret: String)(implicit identityServiceQuery: IdentityServiceQuery): Boolean =
    // A secret that is not valid base64 makes the Try fail, which gives false rather than an
    // exception. MessageDigest.isEqual compares the hashes without an early exit.
    Try(HashedSecret.hashSecret(secret.fromBase64Str)).toOption.exists { hashed =>
      identityServiceQuery.listAttributes(identity).exists {
        case BearerAuthorizationAttribute(h) => MessageDigest.isEqual(h.bytes, hashed.bytes)
        case _ => false
      }
    }

  /** None when the identity already advertises this attachments url. */
  def setAttachmentBaseUrl(nodeIdentity: NodeIdentity, baseUrl: String)
                          (implicit identityServiceQuery: IdentityServiceQuery,
                           sendTx: SendTx,
                           ec: ExecutionContext): Future[Option[InternalTxResult]] = {
    val attr = AttachmentsBaseUrlAttribute(baseUrl)
    // An equal attribute already listed skips the tx. Otherwise the future completes only once the
    // tx is committed, and it carries that commit.
    if (identityServiceQuery.listAttributes(nodeIdentity.id).contains(attr)) Future.successful(None)
    else Utils.simplySignedIdentityLedgerItem(nodeIdentity, SetAttribute(nodeIdentity.id, attr))
      .flatMap(sendTx(_).whenCommitted)
      .map(c => Some(c.internalCommit))
  }
}
