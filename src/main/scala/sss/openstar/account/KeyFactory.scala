package sss.openstar.account

import sss.openstar.account.NodeSigner.KeyType

/** The key algorithm of one KeyType. Keys and signatures are raw bytes. */
trait AccountKeysFactory {
  val keysType: KeyType

  /** A new random key pair as (privateKey, publicKey). */
  def createKeyPair(): (Array[Byte], Array[Byte])

  def sign(privateKey: Array[Byte], message: Array[Byte]): Array[Byte]

  def verify(publicKey: Array[Byte])(message: Array[Byte], signature: Array[Byte]): Boolean

  /** ECDH between our private key and their public key; throws where the algorithm has none. */
  def createSharedSecret(privateKey: Array[Byte], publicKey: Array[Byte]): Array[Byte]
}

/** Finds the AccountKeysFactory of a KeyType. */
class KeyFactory(accountKeysFactories: Seq[AccountKeysFactory]) {

  private val byType = accountKeysFactories.map(f => f.keysType -> f).toMap

  val supportedKeyTypes: Seq[KeyType] = accountKeysFactories.map(_.keysType)

  def apply(keyType: KeyType): AccountKeysFactory =
    byType.getOrElse(keyType, throw new IllegalArgumentException(s"Key type $keyType not supported"))
}
