/*
 * Serves the remote attachments servlet over Jetty, fetches one attachment by a fixed guid from
 * the "remote" provider into a temp file, then blocks until the server stops. The mixed-in
 * builders supply config, database and the attachments service. Because getProviderPrefix resolves
 * every provider to localhost:8080, the server must start before find runs. testOne separately
 * downloads each URL in all into files named by epoch milliseconds.
 */
package sss.openstar.attachments

import java.io.{File, FileOutputStream, InputStream}
import java.util.Date

import com.google.common.io.ByteStreams
import org.eclipse.jetty.server.Server
import sss.ancillary.{DynConfig, Guid, Logging}
import sss.openstar.common.builders._
import sss.openstar.nodebuilder._

object Tester extends
  RequireNodeConfig with Logging
  with NodeConfigBuilder
  with ConfigBuilder
  with DbBuilder
  with IOExecutionContextBuilder
  with NodeIdTagBuilder
  with RequireGetProviderPrefix
  with AttachmentsServiceBuilder
  with SeedBytesBuilder {

  /**
   * Ignores the provider name, so every lookup resolves to this local server.
   */
  override val getProviderPrefix: RemoteAttachmentsService.GetProviderPrefix = _ => Some("http://localhost:8080/")

  // Sources fetched by testOne
  val all = Seq(
    "file:///home/tester/run_cc_miner",
    "https://sourceforge.net/p/hsqldb/discussion/73674/"
  )

  def main(args: Array[String]): Unit = {

    val f = new File("~")
    f.getAbsolutePath
    f.getCanonicalPath


    val s = makeHttp()
    s.start()

    val guid = Guid("m0fuM0UNQ1SSQFThRjOkng")
    attachmentsService.find("remote", guid, "name") foreach { found =>
      val f = java.nio.file.Files.createTempFile("out", "txt")
      val fos = new FileOutputStream(f.toFile)
      val n = found.input.transferTo(fos)
      println(s"$n wrote, $found ")
      fos.close()
      found.input.close()
    }

    // Blocks main until the server stops, keeping the process alive.
    s.join()
  }

  def makeHttp(): Server = {
    val config = nodeConfig.conf.getConfig("httpServerConfig")
    val httpConfig = DynConfig[sss.ancillary.ServerConfig](config)
    // Server settings come from the "httpServerConfig" block of the node config.
    sss.ancillary.ServerLauncher(remoteAttachmentsServlet.toHandler)(httpConfig)
  }

  def testOne(): Unit = {
    all foreach { u =>
      val f = new java.net.URL(u)
      val conn = f.openConnection()
      val fields = conn.getHeaderFields
      fields.forEach((a, b) => println(s"$a , $b"))
      readToFile(conn.getInputStream, new Date().getTime.toString)
    }
  }

  def readToFile(in: InputStream, name: String): Unit = {
    val f = new File(name)
    val os = new FileOutputStream(f)
    // The finally clause closes both streams even when the copy throws.
    try ByteStreams.copy(in, os) finally { os.close(); in.close() }
  }
}
