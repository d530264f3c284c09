// Stand-in for iog.psg.messagesigning.keys (remote message-signing service): key types and their local algorithms.
package iog.psg.messagesigning.keys

import sss.openstar.account.AccountKeysFactory
import sss.openstar.crypto.keypairs.{Curve25519AccountKeys, Ed25519AccountKeys}

object KeyType extends Enumeration {
  type KeyType = Value
  val Curve25519: KeyType = Value(Curve25519AccountKeys.keysType)
  val Ed25519: KeyType = Value(Ed25519AccountKeys.keysType)
}

object KeyUtilFactory {
  def supportsKeyType(keyType: String): Boolean = KeyType.values.exists(_.toString == keyType)

  def apply(keyType: KeyType.KeyType): AccountKeysFactory = keyType match {
    case KeyType.Curve25519 => Curve25519AccountKeys
    case KeyType.Ed25519 => Ed25519AccountKeys
  }
}
