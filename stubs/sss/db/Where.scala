// Stand-in for the outside library sss.db: row selection (condition, order, paging).
package sss.db

/**
 * Builds SQL condition, ORDER BY and LIMIT/OFFSET text; page parameters bind after condition
 * parameters, pageSize before start.
 */
sealed trait OrderBy { val col: String }
case class OrderAsc(col: String) extends OrderBy
case class OrderDesc(col: String) extends OrderBy

case class Where(clause: String, params: Seq[Any], orders: Seq[OrderBy] = Nil, page: Option[(Long, Int)] = None) {

  def and(other: Where): Where = {
    val c = Seq(clause, other.clause).filter(_.nonEmpty).map(s => s"($s)").mkString(" AND ")
    Where(c, params ++ other.params, orders ++ other.orders, other.page.orElse(page))
  }

  def orderBy(o: OrderBy*): Where = copy(orders = orders ++ o)

  /** Skips start rows, then returns at most pageSize. */
  def limit(start: Long, pageSize: Int): Where = copy(page = Some((start, pageSize)))

  private[db] def condSql: String = if (clause.isEmpty) "" else s" WHERE $clause"

  private[db] def sql: String = condSql +
    (if (orders.isEmpty) "" else orders.map {
      case OrderAsc(c) => s"$c ASC"
      case OrderDesc(c) => s"$c DESC"
    }.mkString(" ORDER BY ", ", ", "")) +
    page.fold("")(_ => " LIMIT ? OFFSET ?")

  private[db] def allParams: Seq[Any] = params ++ page.fold(Seq.empty[Any]) { case (s, n) => Seq(n, s) }
}
