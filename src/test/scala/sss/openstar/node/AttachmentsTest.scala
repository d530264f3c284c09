/*
 * Runs attachment upload, download, deletion and HTTP serving against the shared TestNode, through
 * its gRPC bridge and its http url. upload sends a details header and then chunks of a fixed byte
 * pattern. The tests then read those bytes back over gRPC, fetch the stored form over HTTP, and
 * find it again through a RemoteAttachmentsService. The last test starts the attachments Tester
 * main in its own JVM and waits for its list endpoint to answer.
 */
package sss.openstar.node

import java.net.{HttpURLConnection, ServerSocket, URL}
import java.nio.file.{Files, Paths}

import akka.stream.scaladsl.{Sink, Source}
import com.google.protobuf.ByteString
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import sss.ancillary.Guid
import sss.openstar.attachments.RemoteAttachmentsService
import sss.openstar.ui.rpc._
import TestNode._

import scala.concurrent.duration.DurationInt
import scala.util.Try

class AttachmentsTest {
  /**
   * Each byte is i * 7 truncated to a byte, so the content is not uniform. Split into 30000-byte
   * chunks it makes three chunks of 30000, 30000 and 10000.
   */
  private val bytes = Array.tabulate[Byte](70000)(i => (i * 7).toByte)

  private def get(path: String) = new URL(httpUrl + path).openConnection().asInstanceOf[HttpURLConnection]

  private def details(sess: String, guid: Guid, name: String) =
    DownloadFileDetailsMessage(sess, Some(DownloadFileDetails(ByteString.copyFrom(guid.value), name)))

  /** Uploads bytes as a user's attachment; returns its session and guid. */
  private def upload(name: String): (String, Guid) = {
    val (_, sess) = newUser("at")
    val guid = Guid()
    val header = UploadFileDetails(sess, ByteString.copyFrom(guid.value), name, "image/png")
    val chunks = bytes.grouped(30000).map(c => UploadFileMessage(UploadFileMessage.Options.Chunk(Chunk(ByteString.copyFrom(c)))))
    // The upload stream answers with the same details header it was sent.
    assertEquals(header, await(bridge.uploadAttachment(Source(UploadFileMessage(UploadFileMessage.Options.Details(header)) +: chunks.toList))))
    (sess, guid)
  }

  @Test
  def uploadDownloadDelete(): Unit = {
    val (sess, guid) = upload("a.png")
    // Downloaded chunks are appended in arrival order to rebuild the whole file.
    val back = await(bridge.downloadAttachment(details(sess, guid, "a.png")).runFold(Array.emptyByteArray)(_ ++ _.getChunk.part.toByteArray))
    assertArrayEquals(bytes, back)
    val (_, other) = newUser("ao")
    // Another user's delete returns false, and the next request shows the file is still served.
    assertFalse(await(bridge.deleteAttachment(details(other, guid, "a.png"))).getValue, "only the owner deletes")
    assertEquals(200, get(s"attachments/$guid/a.png").getResponseCode)
    assertTrue(await(bridge.deleteAttachment(details(sess, guid, "a.png"))).getValue)
    assertEquals(404, get(s"attachments/$guid/a.png").getResponseCode)
  }

  @Test
  def servedOverHttpAndFetchedByAnotherNode(): Unit = {
    val (_, guid) = upload("b c.png")
    // The space in the stored name is sent URL-encoded as %20.
    val c = get(s"attachments/$guid/b%20c.png")
    assertEquals(200, c.getResponseCode)
    assertEquals("image/png", c.getHeaderField("os_mime"))
    val served = c.getInputStream.readAllBytes()
    assertEquals(served.length.toLong, c.getHeaderField("os_enc_len").toLong)
    // os_enc_len matches the served length, and the served bytes differ from the upload because
    // the node serves them encrypted.
    assertFalse(served.sameElements(bytes), "served encrypted")
    assertTrue(new String(get("attachments/list").getInputStream.readAllBytes()).contains("b c.png"))

    // The resolver maps only this node's id to its attachments url; find returns the mime type,
    // encrypted length, a 16-byte IV and a stream of the same served bytes.
    val remote = new RemoteAttachmentsService(p => Option.when(p == nodeId)(httpUrl + "attachments")).find(nodeId, guid, "b c.png").get
    assertEquals(("image/png", served.length.toLong, 16), (remote.mimeType, remote.encryptedLen, remote.iv.bytes.length))
    assertArrayEquals(served, remote.input.readAllBytes())
  }

  @Test
  def missingAttachment(): Unit = {
    val (_, sess) = newUser("am")
    val guid = Guid()
    assertThrows(classOf[Exception], () => await(bridge.downloadAttachment(details(sess, guid, "x.png")).runWith(Sink.seq)))
    assertFalse(await(bridge.deleteAttachment(details(sess, guid, "x.png"))).getValue)
    assertEquals(404, get(s"attachments/$guid/x.png").getResponseCode)
  }

  @Test
  def testerMainServesAttachmentsList(): Unit = {
    // Binds port 0 to get a free port and closes it at once, so the child JVM can bind it.
    val port = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }
    val dir = Files.createTempDirectory("tester")
    val p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString,
      "-cp", System.getProperty("java.class.path"), s"-Ddatafolder=$dir", s"-DhttpServerConfig.httpPort=$port",
      "sss.openstar.attachments.Tester").redirectErrorStream(true).redirectOutput(dir.resolve("out.log").toFile).start()
    try {
      def code = Try(new URL(s"http://127.0.0.1:$port/attachments/list").openConnection()
        .asInstanceOf[HttpURLConnection].getResponseCode).getOrElse(0)
      val deadline = 60.seconds.fromNow
      // Polls every 250 ms until the list answers 200, the process exits or 60 seconds pass. On
      // failure, the child's log is the assertion message.
      while (code != 200 && p.isAlive && deadline.hasTimeLeft()) Thread.sleep(250)
      assertEquals(200, code, Files.readString(dir.resolve("out.log")))
    } finally p.destroy()
  }
}
