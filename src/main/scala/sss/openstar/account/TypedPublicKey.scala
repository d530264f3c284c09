/*
 * Pairs a public key with the name of its key algorithm.
 */
package sss.openstar.account

import scorex.crypto.signatures.PublicKey
import sss.openstar.account.NodeSigner.KeyType

case class TypedPublicKey(publicKey: PublicKey, keyType: KeyType)
