package sss.openstar.common.builders

import java.io.File
import java.nio.file.{FileSystems, Files, Path, Paths}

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

  def schemaFiles: Seq[Path] = {
    val uri = getClass.getResource("/schema").toURI
    val dir = if (uri.getScheme == "jar") FileSystems.newFileSystem(uri, Map.empty[String, Any].asJava).getPath("/schema")
    else Paths.get(uri)
    Files.list(dir).iterator().asScala.filter(_.toString.endsWith(".sql")).toSeq.sortBy(_.toString)
  }
}
