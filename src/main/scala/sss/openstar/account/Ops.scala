package sss.openstar.account

import sss.openstar.contract.SpendContext

import scala.concurrent.{ExecutionContext, Future}

object Ops {

  /** Signs a tx id, giving the signature params of a tx input. */
  type TxSigMaker = Array[Byte] => Future[Seq[Array[Byte]]]

  case class MakeTxSigMaker(nodeIdentity: NodeIdentity) {
    def txSigMaker(implicit ec: ExecutionContext): TxSigMaker = txId =>
      nodeIdentity.defaultNodeVerifier.signer.sign(txId)
        .map(SpendContext.signatureParams(nodeIdentity.defaultNodeVerifier.nodeIdTag, _))
  }
}
