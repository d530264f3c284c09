package sss.openstar

/** Marker for the events carried by the MessageEventBus. */
trait BusEvent
