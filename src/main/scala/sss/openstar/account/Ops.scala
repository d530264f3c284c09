package sss.openstar.account

import java.nio.charset.StandardCharsets.UTF_8
import scala.concurrent.{ExecutionContext, Future}

object Ops {

  /** Signs a tx's bytes, giving a signature group: nodeId, tag, signature (see contract.Encumbrance). */
  type TxSigMaker = Array[Byte] => Future[Seq[Array[Byte]]]

  case class MakeTxSigMaker(nodeIdentity: NodeIdentity) {
    def txSigMaker(implicit ec: ExecutionContext): TxSigMaker = msg =>
      nodeIdentity.defaultNodeVerifier.signer.sign(msg)
        .map(sig => Seq(nodeIdentity.id.getBytes(UTF_8), nodeIdentity.tag.getBytes(UTF_8), sig))
  }
}
