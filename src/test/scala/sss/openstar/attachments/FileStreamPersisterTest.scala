/*
 * Tests that FileStreamPersister writes a stream under a temporary folder, reports its size in the
 * locator and reads the same bytes back. It also checks that targets which would resolve outside
 * that folder are refused.
 */
package sss.openstar.attachments

import java.io.ByteArrayInputStream
import java.nio.file.Files

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class FileStreamPersisterTest {

  private val folder = Files.createTempDirectory("attachments").toFile
  private val persister = new FileStreamPersister(folder)

  @Test
  def savedStreamReadsBackFromItsLocator(): Unit = {
    val bytes = "attachment body".getBytes
    val locator = persister.saveStream(new ByteArrayInputStream(bytes), "guid", "name.txt").get
    assertEquals(Some(bytes.length.toLong), locator.size)
    assertArrayEquals(bytes, persister.getStream(locator).get.readAllBytes())
  }

  @Test
  def refusesAPathOutsideItsFolder(): Unit = {
    // A guid of ".." would point at the parent folder, so the save must fail.
    assertTrue(persister.saveStream(new ByteArrayInputStream(Array[Byte](1)), "..", "escaped").isFailure)
    assertTrue(persister.saveStream(new ByteArrayInputStream(Array[Byte](1))).isFailure)
  }
}
