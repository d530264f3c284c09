/*
 * Represents an account whose private key is held by a remote service. Signing and shared-secret
 * requests go to that service through remoteApi, while signatures are verified locally through
 * keyFactory using the stored public key. The constructor first checks that keyFactory supports
 * the descriptor's key type. signerOpt builds a NodeSigner whose verifier points back to this
 * instance. Both remote requests send the account's public key, its mapped key type, its node id
 * and tag, and a random int.
 */
package sss.openstar.account.impl.authplus

import iog.psg.client.messagesigning.{NeedHashMessageType, SharedSecretMessageType}
import iog.psg.messagesigning.keys.KeyType
import scorex.crypto.signatures.{PublicKey, SharedSecret, Signature}
import sss.openstar.account.NodeIdentityManager.SignerDetails
import sss.openstar.account.SignerFactory.SignerDescriptor
import sss.openstar.account._
import supertagged.PostfixSugar

import scala.concurrent.duration.Duration
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Random

class AuthPlusAccountSigner(signerDetails: SignerDetails,
                            keyFactory: KeyFactory,
                            remoteApi: RemoteKeyApi)
                           (implicit ec: ExecutionContext)
  extends NodeVerifierSigner {

  // Construction throws IllegalArgumentException when the mapped key type is not among
  // keyFactory's supported types. The message lists those types joined with no separator.
  require(
    keyFactory.supportedKeyTypes.contains(
      AuthPlusAccountSignerCreator.mapKeyType(
        signerDetails.signerDescriptor.keyType
      )
    ),
    s"Keytype ${signerDetails.signerDescriptor.keyType} " +
    s"not supported: ${keyFactory.supportedKeyTypes.mkString}"
  )

  override def signerOpt: Option[NodeSigner] = Some(new NodeSigner {

    override def maxExpectedSignatureWaitDuration: Duration =
      AuthPlusAccountSignerCreator.MaxExpectedSignatureWaitDuration

    // Links the signer back to its enclosing instance, so that a NodeSigner and its verifier share
    // the same nodeIdTag and descriptor.
    override def verifier: NodeVerifierSigner = AuthPlusAccountSigner.this

    override def sign(msg: Array[Byte]
                      , timeoutAfter: Duration)
    : Future[Signature] = {

      // The raw message bytes are copied into a ByteString and sent as a NeedHashMessageType. The
      // bytes that come back are tagged as a Signature, and a failed remote call fails the
      // returned Future.
      remoteApi.remoteCall.requestSignature(
        signerDetails.publicKey
        , KeyType.withName(AuthPlusAccountSignerCreator.mapKeyType(signerDetails.signerDescriptor.keyType))
        , NeedHashMessageType(com.google.protobuf.ByteString.copyFrom(msg))
        , nodeIdTag.nodeId
        , nodeIdTag.tag
        , s"Openstar requests signature"
        , Random.nextInt()
      ).map(sig => sig.signature.toByteArray @@ Signature)
    }

    override def createSharedSecret(publicKey: PublicKey
                                    , timeoutAfter: Duration)
    : Future[SharedSecret] =
      // Makes the same remote request as sign, except that the peer's public key is sent as a
      // SharedSecretMessageType and the reply bytes are tagged as a SharedSecret.
      remoteApi.remoteCall.requestSignature(
        signerDetails.publicKey
        , KeyType.withName(AuthPlusAccountSignerCreator.mapKeyType(signerDetails.signerDescriptor.keyType))
        , SharedSecretMessageType(com.google.protobuf.ByteString.copyFrom(publicKey))
        , nodeIdTag.nodeId
        , nodeIdTag.tag
        , s"Openstar requests shared secret"
        , Random.nextInt()
      ).map(sig => sig.signature.toByteArray @@ SharedSecret)

  })

  override def nodeIdTag: NodeIdTag = signerDetails.nodeIdTag

  override def verifier: Verifier =
    new Verifier {

      override def typedPublicKey: TypedPublicKey =
        TypedPublicKey(
          signerDetails.publicKey
          , signerDetails.signerDescriptor.keyType
        )

      override def verify(message: Array[Byte]
                          , signature: Signature
                         ): Boolean = {

        // Verification makes no remote call. It applies the key factory's verifier for this key
        // type to the stored public key.
        keyFactory(signerDetails.signerDescriptor.keyType)
          .verify(signerDetails.publicKey)(message, signature)
      }
    }

  override def signerDescriptor: SignerDescriptor = signerDetails.signerDescriptor

}
