/*
 * Node identifiers are plain strings throughout the package.
 */
package sss

package object openstar {
  type UniqueNodeIdentifier = String
}
