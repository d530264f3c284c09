package sss.openstar.common.builders

import java.io.File
import java.nio.file.{Files, Path, Paths}

import sss.db.Db
import sss.openstar.db.Builder.RequireDb

import scala.jdk.CollectionConverters._

/** The HSQLDB file database under config `datafolder`, with every .sql file of resources schema/ applied. */
trait DbBuilder extends RequireDb {
  self: ConfigBuilder =>

  implicit lazy val db: Db = {
    val folder = new File(config.getString("datafolder"), "db")
    folder.mkdirs()
    DbBuilder.applySchema(Db(s"jdbc:hsqldb:file:${folder.getAbsolutePath}/openstar"))
  }
}

object DbBuilder {
  /** Applies every .sql file of resources schema/ (CREATE ... IF NOT EXISTS, one statement per `;`). */
  def applySchema(db: Db): Db = {
    schemaFiles.foreach { p =>
      val sqls = new String(Files.readAllBytes(p), "UTF-8").split(";\\s*(\\n|$)").map(_.trim).filter(_.nonEmpty)
      db.runSync(db.executeSqls(sqls.toSeq)).get
    }
    db
  }

  def schemaFiles: Seq[Path] = Files.list(Paths.get(getClass.getResource("/schema").toURI))
    .iterator().asScala.filter(_.toString.endsWith(".sql")).toSeq.sortBy(_.toString)
}
