/*
 * Declares the marker trait that type-parameters the balance ledgers.
 */
package sss.openstar

trait Currency
