// Stand-in for the outside library sss.db: synchronous runs of a FutureTx against an implicit Db.
package sss.db.ops

import sss.db.{Db, FutureTx}

import scala.util.Try

object DbOps {

  implicit class DbRunOps[T](val f: FutureTx[T]) extends AnyVal {
    /** Runs f in one transaction: commit on success, rollback and Failure on error. */
    def dbRunSync(implicit db: Db): Try[T] = db.runSync(f)
    def dbRunSyncGet(implicit db: Db): T = dbRunSync.get
  }
}
