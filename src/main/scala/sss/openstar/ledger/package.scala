/*
 * Shared ledger helpers: random tx ids, sha256 for signing, and a length-prefixed Data-stream
 * encoding written by writeBytes and bytes, and read back by readBytes and toSignedTxEntry.
 */
package sss.openstar

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, DataInputStream, DataOutputStream}

import sss.openstar.crypto.SeedBytes
import sss.openstar.util.HashedSecret

package object ledger {

  type TxId = Array[Byte]
  type TxSigMaker = sss.openstar.account.Ops.TxSigMaker
  val TxIdLen = 32

  def newTxId(): TxId = SeedBytes.secureSeed(TxIdLen)
  def sha256(bytes: Array[Byte]): Array[Byte] = HashedSecret.hashSecret(bytes).bytes

  /** Plain length-prefixed encoding shared by the ledgers' tx serializers. */
  def writeBytes(f: DataOutputStream => Unit): Array[Byte] = {
    val bos = new ByteArrayOutputStream()
    val out = new DataOutputStream(bos)
    f(out)
    // Flushing before toByteArray puts all written data into the result.
    out.flush()
    bos.toByteArray
  }
  def readBytes[T](bytes: Array[Byte])(f: DataInputStream => T): T =
    f(new DataInputStream(new ByteArrayInputStream(bytes)))

  implicit class DataOutOps(val out: DataOutputStream) extends AnyVal {
    def bytes(b: Array[Byte]): Unit = { out.writeInt(b.length); out.write(b) }
  }
  implicit class ToSignedTxEntry(val bytes: Array[Byte]) extends AnyVal {
    def toSignedTxEntry: SignedTxEntry = readBytes(bytes) { in =>
      val tx = in.bytes()
      // Reads the layout SignedTxEntry.toBytes writes: the tx bytes, a group count, then for each
      // group its count and arrays.
      SignedTxEntry(tx, (0 until in.readInt()).map(_ => (0 until in.readInt()).map(_ => in.bytes())))
    }
  }
  implicit class DataInOps(val in: DataInputStream) extends AnyVal {
    /**
     * A negative or too-large length prefix from corrupt input fails with IllegalArgumentException
     * before anything is read.
     */
    def bytes(): Array[Byte] = { val len = in.readInt(); require(len >= 0 && len <= in.available(), "bad length"); in.readNBytes(len) }
  }
}
