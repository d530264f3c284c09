/*
 * Answers the signer service calls by turning internal signer data into the service's message
 * types. userSigners asks the node identity manager for one user's signer details, while
 * allSigners lists every descriptor the signer factory offers; both copy the same four descriptor
 * fields into a SignerDescriptor message.
 */
package sss.openstar.rpc

import sss.openstar.account.{NodeIdentityManager, SignerFactory}
import sss.openstar.ui.rpc.{AllSignersMessage, ResultAllSignerDescriptors, ResultSignerDetails, ResultUserSignersDetails, SignerDescriptor => GrpcSignerDescriptor, SignerService, UserMessage}
import java.nio.charset.StandardCharsets

import scala.concurrent.{ExecutionContext, Future}

class SignerRpcImpl(implicit signerFactory: SignerFactory,
                    nodeIdentityManager: NodeIdentityManager,
                    ec: ExecutionContext) extends SignerService {

  override def userSigners(in: UserMessage): Future[ResultUserSignersDetails] = {
    // If the lookup future fails, the returned future fails too, because no error result is built
    // here.
    nodeIdentityManager.signerDetails(in.user) map { details =>
      val resultDetails = details.map { detail =>
        ResultSignerDetails.of(
          detail.nodeIdTag.nodeId,
          detail.nodeIdTag.tag,
          Some(
            GrpcSignerDescriptor.of(
              detail.signerDescriptor.keyType,
              detail.signerDescriptor.securityLevel,
              detail.signerDescriptor.signerType,
              detail.signerDescriptor.interactionType
            )
          ),
          detail.externalKeyId.map {
            // External key id bytes are decoded as UTF-8, and a signer without one is sent as the
            // empty string rather than left out.
            new String(_, StandardCharsets.UTF_8)
          }.getOrElse("")
        )
      }
      ResultUserSignersDetails.of(resultDetails)
    }
  }

  override def allSigners(in: AllSignersMessage): Future[ResultAllSignerDescriptors] = {
      // Runs on the implicit execution context, so an exception from the factory fails the future
      // instead of being thrown to the caller.
      Future {
        val descriptors =
          signerFactory.signerDescriptors.map {
            detail =>
              GrpcSignerDescriptor.of(
                detail.keyType,
                detail.securityLevel,
                detail.signerType,
                detail.interactionType
              )
          }
        ResultAllSignerDescriptors.of(descriptors)
      }
  }
}
