// Stand-in for scorex.crypto.signatures: the key/signature types are Array[Byte] aliases with tagger objects.
package scorex.crypto

import supertagged.Tagger

package object signatures {
  type PublicKey = Array[Byte]
  object PublicKey extends Tagger[Array[Byte]]

  type Signature = Array[Byte]
  object Signature extends Tagger[Array[Byte]]

  type SharedSecret = Array[Byte]
  object SharedSecret extends Tagger[Array[Byte]]
}
