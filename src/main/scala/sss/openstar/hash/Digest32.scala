package sss.openstar.hash

/** A 32-byte digest, e.g. the SHA-256 checksum of an update download. */
case class Digest32(bytes: Array[Byte])
