package sss.openstar.contract

import sss.openstar.UniqueNodeIdentifier

/**
 * A coinbase output is valid when a current quorum candidate signs it, it is worth the inflation
 * of one block, and it is locked to the minter for spendDelayBlocks.
 * candidates is read afresh on every validation.
 */
class CoinbaseValidator(inflationRatePerBlock: Long,
                        spendDelayBlocks: Long,
                        candidates: () => Iterable[UniqueNodeIdentifier]) {

  def isValid(params: Seq[Array[Byte]], context: SpendContext, amount: Long, encumbrance: Encumbrance): Boolean =
    context.signer(params).exists { minter =>
      candidates().exists(_ == minter) && amount == inflationRatePerBlock && (encumbrance match {
        case SingleIdentityEnc(`minter`, minBlockHeight) => minBlockHeight >= context.blockHeight + spendDelayBlocks
        case _ => false
      })
    }
}
