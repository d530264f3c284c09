// Stand-in for the outside library sss.db: a small table DSL over JDBC (run here on HSQLDB).
package sss

import scala.collection.immutable.TreeMap

package object db {

  /** `c1 = ? AND c2 = ?` over the pairs (a None value matches NULL); no pairs match every row. */
  def where(pairs: (String, Any)*): Where = {
    val (nulls, vals) = pairs.partition(_._2 == None)
    val clause = vals.map(p => s"${p._1} = ?") ++ nulls.map(p => s"${p._1} IS NULL")
    Where(clause.mkString(" AND "), vals.map(_._2))
  }

  /** A raw SQL condition with `?` placeholders bound to params in order. */
  def where(sql: String, params: Seq[Any]): Where = Where(sql, params)

  /** The row's columns as a map whose keys match column names case-insensitively. */
  def toMap(row: Row): Map[String, Any] = row.values

  private[db] def ciMap(kvs: Iterable[(String, Any)]): TreeMap[String, Any] =
    TreeMap.from(kvs)(Ordering.comparatorToOrdering(String.CASE_INSENSITIVE_ORDER))

  implicit class RunSyncOp[T](f: FutureTx[T]) {
    /** Runs f in one transaction now; throws its failure. */
    def runSyncAndGet(implicit rc: SyncRunContext): T = rc.runSync(f).get
  }

  implicit class ToFutureTxOpt[T](o: Option[FutureTx[T]]) {
    /** None becomes a FutureTx of None; Some(f) runs f. */
    def toFutureTxOpt: FutureTx[Option[T]] = o.fold(FutureTx.unit(Option.empty[T]))(_.map(Some(_)))
  }
}
