package sss.openstar.attachments

import java.io._
import java.nio.file.{Files, Paths}

import com.google.common.io.ByteStreams

import scala.util.Try

/**
  * Save incoming attachments to a folder defined by param attachmentsFolder
  * @param attachmentsFolder The root folder to save attachents in
  */
class FileStreamPersister(attachmentsFolder: File) extends  StreamPersister {

  require(attachmentsFolder.exists(), s"Folder $attachmentsFolder must exist")
  require(attachmentsFolder.isDirectory, s"Folder $attachmentsFolder must be a directory")
  require(attachmentsFolder.canWrite(), s"Folder $attachmentsFolder must be writable")
  require(attachmentsFolder.canRead(), s"Folder $attachmentsFolder must be readable")

  private val fileUrlPrefix = "file://"
  override def saveStream(in: InputStream, path: String*): Try[UniqueLocator] =  Try {
    val saveTo = createFileToSaveTo(path: _*)
    val size = saveFile(in, saveTo)
    val location = fileToLocation(saveTo)
    UniqueLocator(location, Some(size))
  }

  override def getStream(locator: UniqueLocator): Try[InputStream] = {
    Try(new java.net.URL(locator.location).openStream())
  }

  private def saveFile(in: InputStream, file: File): Long = {
    val os = new FileOutputStream(file)
    try {
      ByteStreams.copy(in, os)
    } finally {
      // Both streams are closed even when the copy throws, so the caller's input is always
      // consumed and closed here.
      os.close()
      in.close()
    }
  }

  private def fileToLocation(file: File): String = fileUrlPrefix + file.getAbsolutePath

  private def createFileToSaveTo(path: String*): File = {
    val basePath = Paths.get(attachmentsFolder.getAbsolutePath).normalize()
    val targetPath = Paths.get(attachmentsFolder.getAbsolutePath, path:_*).normalize()
    // Normalising first collapses "..", so segments like ("..", "x") land outside the root and
    // fail; an empty path equals the root and fails too, surfacing as a failed Try.
    require(targetPath.startsWith(basePath) && targetPath != basePath,
      s"Path ${path.mkString("/")} must be inside $attachmentsFolder")
    Files.createDirectories(targetPath.getParent)
    targetPath.toFile
  }

}
