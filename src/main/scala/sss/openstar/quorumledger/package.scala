/*
 * Serializes AddNodeId as a single UTF string and reads it back the same way.
 */
package sss.openstar

import sss.openstar.ledger._

package object quorumledger {
  implicit class AddNodeToBytes(val tx: AddNodeId) extends AnyVal {
    def toBytes: Array[Byte] = writeBytes(_.writeUTF(tx.nodeId))
  }
  implicit class AddNodeFromBytes(val bytes: Array[Byte]) extends AnyVal {
    def toAddNode: AddNodeId = readBytes(bytes)(in => AddNodeId(in.readUTF()))
  }
}
