/*
 * A bus event that carries a node name and a duration, with no behaviour.
 */
package sss.openstar.message

import sss.openstar.BusEvent

import scala.concurrent.duration.Duration

case class ToDoBlackList(node: String, d: Duration) extends BusEvent
