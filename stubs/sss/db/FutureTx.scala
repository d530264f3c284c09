// Stand-in for the outside library sss.db: lazy description of DB work, run in one transaction.
package sss.db

import java.sql.Connection
import scala.util.control.NonFatal

final class FutureTx[+T] private[db] (private[db] val run: Connection => T) {

  def map[B](f: T => B): FutureTx[B] = new FutureTx(c => f(run(c)))

  def flatMap[B](f: T => FutureTx[B]): FutureTx[B] = new FutureTx(c => f(run(c)).run(c))

  /** On a failure pf handles, undoes this part's writes (savepoint) and runs the recovery in the same transaction. */
  def recoverWithDb[U >: T](pf: PartialFunction[Throwable, FutureTx[U]]): FutureTx[U] = new FutureTx[U]({ c =>
    val sp = c.setSavepoint()
    try {
      val r = run(c)
      c.releaseSavepoint(sp)
      r
    } catch {
      case NonFatal(e) if pf.isDefinedAt(e) =>
        c.rollback(sp)
        pf(e).run(c)
    }
  })
}

object FutureTx {

  /** t evaluated inside the transaction (an exception fails the run). */
  def unit[T](t: => T): FutureTx[T] = new FutureTx(_ => t)

  /** Runs each in order, collecting the results. */
  def sequence[T](s: Seq[FutureTx[T]]): FutureTx[Seq[T]] = new FutureTx(c => s.map(_.run(c)))
}
