package sss.openstar.util

import scala.concurrent.ExecutionContext

/** The pool for blocking IO, kept apart from the CPU-bound ExecutionContext. */
case class IOExecutionContext(ec: ExecutionContext)
