// Stand-in for the outside library sss.db: queries and tables, all SQL with PreparedStatement parameters.
package sss.db

import java.sql.{Blob, Clob, Connection, PreparedStatement, ResultSet, Statement}

class Query private[db] (sql: String) {

  /** The first matching row, if any. */
  def find(w: Where): FutureTx[Option[Row]] = filter(w).map(_.headOption)

  def filter(w: Where): FutureTx[Seq[Row]] =
    new FutureTx(c => Query.prepare(c, sql + w.sql, w.allParams)(ps => Query.rows(ps.executeQuery())))
}

private[db] object Query {

  private[db] def prepare[T](c: Connection, sql: String, params: Seq[Any], keys: Boolean = false)(f: PreparedStatement => T): T = {
    val ps = if (keys) c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) else c.prepareStatement(sql)
    try {
      params.zipWithIndex.foreach { case (p, i) => ps.setObject(i + 1, jdbcValue(p)) }
      f(ps)
    } finally ps.close()
  }

  private def jdbcValue(v: Any): Any = v match {
    case None => null
    case Some(x) => jdbcValue(x)
    case b: BigDecimal => b.bigDecimal
    case x => x
  }

  private[db] def rows(rs: ResultSet): Seq[Row] = {
    val md = rs.getMetaData
    val cols = (1 to md.getColumnCount).map(i => md.getColumnLabel(i).toLowerCase)
    val b = Vector.newBuilder[Row]
    while (rs.next()) b += new Row(ciMap(cols.zipWithIndex.map { case (n, i) =>
      n -> (rs.getObject(i + 1) match {
        case bl: Blob => bl.getBytes(1, bl.length.toInt)
        case cl: Clob => cl.getSubString(1, cl.length.toInt)
        case x => x
      })
    }))
    rs.close()
    b.result()
  }
}

class Table private[db] (val name: String, db: Db) extends Query(s"SELECT * FROM $name") {

  /** Same as find: the first matching row, if any. */
  def getRow(w: Where): FutureTx[Option[Row]] = find(w)

  /** The row with this id; fails with NoSuchElementException if there is none. */
  def apply(id: Long): FutureTx[Row] =
    find(where("id" -> id)).map(_.getOrElse(throw new NoSuchElementException(s"No row $id in $name")))

  /** Inserts and returns the stored row with its generated id; a duplicate key raises SQLIntegrityConstraintViolationException. */
  def insert(values: Map[String, Any]): FutureTx[Row] = {
    val kvs = ciMap(values).toSeq
    val sql = s"INSERT INTO $name (${kvs.map(_._1).mkString(", ")}) VALUES (${kvs.map(_ => "?").mkString(", ")})"
    new FutureTx(c => Query.prepare(c, sql, kvs.map(_._2), keys = true) { ps =>
      ps.executeUpdate()
      val keys = Query.rows(ps.getGeneratedKeys)
      keys.headOption.map(_.values.head._2).orElse(ciMap(values).get("id"))
    }).flatMap {
      case Some(id: Number) => apply(id.longValue)
      case _ => FutureTx.unit(new Row(ciMap(values)))
    }
  }

  /** Sets values on the matching rows, giving the count; with requireMatch, no match is a failure. */
  def update(values: Map[String, Any], w: Where, requireMatch: Boolean = true): FutureTx[Int] = {
    val kvs = ciMap(values).toSeq
    val sql = s"UPDATE $name SET ${kvs.map(kv => s"${kv._1} = ?").mkString(", ")}${w.condSql}"
    new FutureTx(c => Query.prepare(c, sql, kvs.map(_._2) ++ w.params)(_.executeUpdate())).map { n =>
      if (requireMatch && n == 0) throw new NoSuchElementException(s"No row in $name matches ${w.clause}")
      n
    }
  }

  /** Updates the row whose id is in values and returns it. */
  def updateRow(values: Map[String, Any]): FutureTx[Row] = {
    val m = ciMap(values)
    val id = m.getOrElse("id", throw new IllegalArgumentException(s"updateRow on $name needs an id")).asInstanceOf[Number].longValue
    update(m - "id", where("id" -> id)).flatMap(_ => apply(id))
  }

  def delete(w: Where): FutureTx[Int] =
    new FutureTx(c => Query.prepare(c, s"DELETE FROM $name${w.condSql}", w.params)(_.executeUpdate()))

  /** Runs now over every row, in its own transaction. */
  def map[B](f: Row => B): Seq[B] = db.runSync(filter(where())).get.map(f)
}
