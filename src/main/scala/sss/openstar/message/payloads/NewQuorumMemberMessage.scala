/*
 * Quorum-membership proposal carrying an AddNodeId transaction, the nodes whose signatures are
 * required and the signatures gathered so far; merging unions the signatures.
 */
package sss.openstar.message.payloads

import sss.ancillary.Logging
import sss.openstar.UniqueNodeIdentifier
import sss.openstar.message._
import sss.openstar.quorumledger.AddNodeId

final case class NewQuorumMemberMessage(tx: AddNodeId,
                                        requiredSigs: Set[UniqueNodeIdentifier],
                                        sigs: Map[UniqueNodeIdentifier, Array[Byte]])
  extends MessageComposite with Logging {

  def addSig(node: UniqueNodeIdentifier, sig: Array[Byte]): NewQuorumMemberMessage = {
    // Replaces any signature already held for the same node.
    copy(sigs = sigs + (node -> sig))
  }

  override def apply[F >: MessageComposite](m: MessageUpdater): F = m match {
    case updater: NewQuorumMemberMessage =>
      // First signature wins: with sigs {A->a} and an updater holding {A->a2, B->b}, only B is
      // new, giving {A->a, B->b}.
      val newSigs = updater.sigs.filterNot{ case (who, _) => sigs.keys.exists(_ == who)}
      copy(sigs = sigs ++ newSigs)

    // Any other updater is logged, and this message is returned unchanged.
    case otherwise =>
      log.error("NewQuorumMember could not merge {}", otherwise.getClass)
      this
  }
}
