/*
 * Mix-in for components whose implementer supplies the implicit database.
 */
package sss.openstar.db

object Builder {

  trait RequireDb {
    implicit val db: sss.db.Db
  }
}
