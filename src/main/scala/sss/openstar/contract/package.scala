package sss.openstar

import sss.openstar.account.TypedPublicKey

package object contract {

  /** The public key registered for an identity's tag, if any. */
  type FindPublicKeyAccOpt = (UniqueNodeIdentifier, String) => Option[TypedPublicKey]
}
