/*
 * Reads the numbered query params 1, 2, 3 and so on, up to the first missing one, into an argument
 * list and runs the claim command with them. A claim builds a Claim0 with the owner as claimer and
 * picks the signer descriptor from the optional arguments. It then signs the claim as the owner
 * and waits until it is committed. The reply is ok or failed text, and unknown commands get a 400.
 */
package sss.openstar.console

import org.scalatra.ScalatraServlet
import scorex.crypto.signatures.PublicKey
import sss.ancillary.ByteArrayEncodedStrOps.Base64StrToByteArray
import sss.ancillary.FutureOps.AwaitResult
import sss.ancillary.Logging
import sss.openstar.account.NodeIdentity
import sss.openstar.account.NodeSigner.KeyType
import sss.openstar.account.NodeIdTag
import sss.openstar.account.SignerFactory.SignerDescriptor
import sss.openstar.account.impl.EncryptedKeyFileAccountSignerCreator
import sss.openstar.controller.Utils
import sss.openstar.identityledger.Claim0
import sss.openstar.tools.SendTxSupport.SendTx

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

/**
 * The node's console over HTTP: `GET command?1=<command>&2=<arg>...`. The one command is
 * claim (2=identity, 3=base64 public key, then optional 4=key type, 5=tag, 6=signer type,
 * 7=interaction type, 8=security level, 9=base64 key id), done by the identity ledger owner.
 */
class ConsoleServlet(owner: Option[NodeIdentity], defaultKeyType: KeyType)
                    (implicit sendTx: SendTx, ec: ExecutionContext) extends ScalatraServlet with Logging {

  get("/command") {
    contentType = "text/plain"
    // Reading stops at the first gap. For example, with params 1, 2 and 4 given, only 1 and 2 are
    // read, so each optional argument needs every earlier one present.
    Iterator.from(1).map(i => params.get(i.toString)).takeWhile(_.isDefined).flatten.toList match {
      case "claim" :: identity :: publicKey :: more =>
        Try(claim(identity, publicKey.fromBase64Str, more).await()) match {
          case Success(_) => s"ok $identity claimed"
          case Failure(e) =>
            log.info(s"Claim of $identity failed: $e")
            s"failed: ${e.getMessage}"
        }
      case other => halt(400, s"Unknown command ${other.mkString(" ")}")
    }
  }

  private def claim(identity: String, publicKey: Array[Byte], more: List[String]): Future[Any] = Future {
    // This throws inside the Future, so a node without an owner identity gives a failed future and
    // replies with failed text.
    val o = owner.getOrElse(throw new IllegalStateException("This node does not own the identity ledger"))
    val descriptor = more match {
      // With keyType, tag, signerType, interactionType and level all present, the descriptor is
      // built from them, and level must parse as an int or the claim fails. With fewer arguments
      // only the key type is used, with the encrypted-key-file descriptor.
      case keyType :: _ :: signerType :: interactionType :: level :: _ =>
        SignerDescriptor(keyType, level.toInt, signerType, interactionType)
      case keyType :: _ => EncryptedKeyFileAccountSignerCreator.descriptor(keyType)
      case Nil => EncryptedKeyFileAccountSignerCreator.descriptor(defaultKeyType)
    }
    // more(1) is the tag (param 5) and more(5) is the optional base64 key id (param 9). When
    // absent they become the default tag and None.
    Claim0(o.id, identity, PublicKey(publicKey), descriptor,
      more.lift(1).getOrElse(NodeIdTag.defaultTag), more.lift(5).map(_.fromBase64Str)) -> o
  } flatMap { case (tx, o) =>
    Utils.simplySignedIdentityLedgerItem(o, tx).flatMap(sendTx(_).whenCommitted)
  }
}
