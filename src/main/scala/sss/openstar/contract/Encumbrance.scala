package sss.openstar.contract

import sss.openstar.UniqueNodeIdentifier
import sss.openstar.util.HashedSecret

import java.security.MessageDigest

/** How a tx input means to meet the encumbrance of the output it spends. */
trait Decumbrance

/** The rule that decides who may spend a tx output. */
trait Encumbrance {
  /**
   * params is the spending input's signature group: nodeId (UTF-8), tag (UTF-8), signature, then
   * any secret; the ledger has verified the signature, giving context.signer.
   */
  def decumber(params: Seq[Array[Byte]], context: SpendContext, decumbrance: Decumbrance): Boolean
}

/** Spend as the identity that signs. */
case object SingleIdentityDec extends Decumbrance

/** Claim a SaleOrReturnSecretEnc as a claimant: the signature group, then the secret if one was set. */
case object SaleSecretDec extends Decumbrance

/**
 * blockHeight: the height the spending tx applies at; signer: the identity whose registered key
 * made the input's signature, if it verified.
 */
case class SpendContext(blockHeight: Long, signer: Option[UniqueNodeIdentifier])

/** Only identity may spend it, from minBlockHeight on. */
case class SingleIdentityEnc(identity: UniqueNodeIdentifier, minBlockHeight: Long = 0) extends Encumbrance {
  override def decumber(params: Seq[Array[Byte]], context: SpendContext, decumbrance: Decumbrance): Boolean =
    decumbrance == SingleIdentityDec && context.blockHeight >= minBlockHeight && context.signer.contains(identity)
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
          context.signer.exists(claimants.contains) &&
          hashOfSecretOpt.forall(h => params.lift(3).exists(s => MessageDigest.isEqual(h, SaleOrReturnSecretEnc.hash(s))))
      case SingleIdentityDec =>
        context.blockHeight >= returnBlockHeight && context.signer.contains(returnTo)
      case _ => false
    }
}

object SaleOrReturnSecretEnc {

  private def hash(secret: Array[Byte]): Array[Byte] = HashedSecret.hashSecret(secret).bytes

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
