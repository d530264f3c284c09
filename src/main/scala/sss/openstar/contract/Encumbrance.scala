package sss.openstar.contract

import sss.openstar.UniqueNodeIdentifier
import sss.openstar.account.{KeyFactory, NodeIdTag}

import java.nio.charset.StandardCharsets.UTF_8
import java.security.MessageDigest

/** How a tx input means to meet the encumbrance of the output it spends. */
trait Decumbrance

/** The rule that decides who may spend a tx output. */
trait Encumbrance {
  /**
   * params are the spending input's: the signature params (see SpendContext.signatureParams),
   * then any secret.
   */
  def decumber(params: Seq[Array[Byte]], context: SpendContext, decumbrance: Decumbrance): Boolean
}

/** Spend as the identity that signs. */
case object SingleIdentityDec extends Decumbrance

/** Claim a SaleOrReturnSecretEnc as a claimant: signature params, then the secret if one was set. */
case object SaleSecretDec extends Decumbrance

/** What a rule may look at: the spending tx's id, the height it applies at and the registered keys. */
case class SpendContext(txId: Array[Byte], blockHeight: Long, accountOpt: FindPublicKeyAccOpt, keyFactory: KeyFactory) {

  /** The identity whose signature over txId starts params, if it verifies. */
  def signer(params: Seq[Array[Byte]]): Option[UniqueNodeIdentifier] = params match {
    case Seq(nodeId, tag, sig, _*) =>
      val id = new String(nodeId, UTF_8)
      accountOpt(id, new String(tag, UTF_8))
        .filter(pk => keyFactory.supportedKeyTypes.contains(pk.keyType) && keyFactory(pk.keyType).verify(pk.publicKey)(txId, sig))
        .map(_ => id)
    case _ => None
  }
}

object SpendContext {
  def signatureParams(nodeIdTag: NodeIdTag, signature: Array[Byte]): Seq[Array[Byte]] =
    Seq(nodeIdTag.nodeId.getBytes(UTF_8), nodeIdTag.tag.getBytes(UTF_8), signature)
}

/** Only identity may spend it, from minBlockHeight on. */
case class SingleIdentityEnc(identity: UniqueNodeIdentifier, minBlockHeight: Long = 0) extends Encumbrance {
  override def decumber(params: Seq[Array[Byte]], context: SpendContext, decumbrance: Decumbrance): Boolean =
    decumbrance == SingleIdentityDec && context.blockHeight >= minBlockHeight && context.signer(params).contains(identity)
}

/**
 * Before returnBlockHeight a claimant may spend it (SaleSecretDec), presenting the secret whose
 * SHA-256 is held here, if any; from returnBlockHeight on only returnTo may (SingleIdentityDec).
 */
case class SaleOrReturnSecretEnc(returnTo: UniqueNodeIdentifier,
                                 claimants: Seq[UniqueNodeIdentifier],
                                 returnBlockHeight: Long,
                                 hashOfSecretOpt: Option[Array[Byte]]) extends Encumbrance {

  override def decumber(params: Seq[Array[Byte]], context: SpendContext, decumbrance: Decumbrance): Boolean =
    decumbrance match {
      case SaleSecretDec =>
        context.blockHeight < returnBlockHeight &&
          context.signer(params).exists(claimants.contains) &&
          hashOfSecretOpt.forall(h => params.lift(3).exists(s => MessageDigest.isEqual(h, SaleOrReturnSecretEnc.hash(s))))
      case SingleIdentityDec =>
        context.blockHeight >= returnBlockHeight && context.signer(params).contains(returnTo)
      case _ => false
    }
}

object SaleOrReturnSecretEnc {

  private def hash(secret: Array[Byte]): Array[Byte] = MessageDigest.getInstance("SHA-256").digest(secret)

  def apply(returnTo: UniqueNodeIdentifier,
            claimants: Seq[UniqueNodeIdentifier],
            secretOpt: Option[Array[Byte]],
            returnBlockHeight: Long): SaleOrReturnSecretEnc =
    SaleOrReturnSecretEnc(returnTo, claimants, returnBlockHeight, secretOpt.map(hash))

  def apply(returnTo: UniqueNodeIdentifier,
            claimant: UniqueNodeIdentifier,
            secretOpt: Option[Array[Byte]],
            returnBlockHeight: Long): SaleOrReturnSecretEnc =
    apply(returnTo, Seq(claimant), secretOpt, returnBlockHeight)
}
