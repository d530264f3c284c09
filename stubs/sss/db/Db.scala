// Stand-in for the outside library sss.db: a database reached by JDBC url, one connection per transaction.
package sss.db

import java.sql.{Connection, DriverManager}
import java.util.concurrent.locks.ReentrantLock
import scala.collection.concurrent.TrieMap
import scala.util.Try
import scala.util.control.NonFatal

/** Runs a FutureTx synchronously in one transaction. */
trait SyncRunContext {
  def runSync[T](f: FutureTx[T]): Try[T]
}

class Db(url: String, user: String = "SA", password: String = "") extends SyncRunContext {

  def table(name: String): Table = new Table(name, this)

  /** A query whose find/filter append the Where to sql. */
  def select(sql: String): Query = new Query(sql)

  def executeSql(sql: String, params: Seq[Any] = Nil): FutureTx[Int] =
    new FutureTx(c => Query.prepare(c, sql, params)(_.executeUpdate()))

  def executeSqls(sqls: Seq[String]): FutureTx[Seq[Int]] = FutureTx.sequence(sqls.map(executeSql(_)))

  private val lock = Db.locks.getOrElseUpdate(url, new ReentrantLock(true))

  /** Commits on success, rolls back on failure; any error comes back as a Failure. Runs on one url are serialised. */
  def runSync[T](f: FutureTx[T]): Try[T] = Try {
    lock.lock()
    try {
      val c: Connection = DriverManager.getConnection(url, user, password)
      try {
        c.setAutoCommit(false)
        val r = f.run(c)
        c.commit()
        r
      } catch {
        case NonFatal(e) =>
          Try(c.rollback())
          throw e
      } finally c.close()
    } finally lock.unlock()
  }

  /** Shuts the (HSQLDB) database down. */
  def close(): Unit = {
    val c = DriverManager.getConnection(url, user, password)
    try c.createStatement().execute("SHUTDOWN") finally c.close()
  }
}

object Db {
  private val locks = TrieMap.empty[String, ReentrantLock]

  def apply(url: String): Db = new Db(url)
}
