/*
 * Pairs a console command's name with its help text.
 */
package sss.openstar.console

case class CommandDescription(name: String, help: String)
