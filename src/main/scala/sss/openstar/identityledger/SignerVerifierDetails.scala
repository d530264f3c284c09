package sss.openstar.identityledger

import sss.openstar.account.NodeSigner.{InteractionType, SecurityLevel, SignerType}
import sss.openstar.account.{NodeIdTag, TypedPublicKey}

/** A signer a client brings for a new identity: its key and how it signs. */
case class SignerVerifierDetails(nodeIdTag: NodeIdTag,
                                 publicKeyId: Option[Array[Byte]],
                                 publicKey: TypedPublicKey,
                                 securityLevel: SecurityLevel,
                                 signerType: SignerType,
                                 interactionType: InteractionType)
