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

  /** context.signer is the coinbase tx's verified signer. */
  def isValid(context: SpendContext, amount: Long, encumbrance: Encumbrance): Boolean =
    context.signer.exists { minter =>
      candidates().exists(_ == minter) && amount == inflationRatePerBlock && (encumbrance match {
        case SingleIdentityEnc(`minter`, minBlockHeight) => minBlockHeight >= context.blockHeight + spendDelayBlocks
        case _ => false
      })
    }
}
