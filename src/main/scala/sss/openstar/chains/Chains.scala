/*
 * Chain ids are single bytes, and builders supply one as an implicit.
 */
package sss.openstar.chains

object Chains {
  type GlobalChainIdMask = Byte

  trait GlobalChainIdBuilder {
    implicit val globalChainId: GlobalChainIdMask
  }
}
