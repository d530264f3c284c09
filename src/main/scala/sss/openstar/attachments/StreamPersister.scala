package sss.openstar.attachments

import java.io.InputStream

import scala.util.Try

/**
  *
  * @param location This can be a filename or db key, a URL or whatever is necessary to retrieve what was saved
  * @param size The size of the saved stream
  */
case class UniqueLocator(location: String, size: Option[Long] = None)

/**
 * The locator returned by saveStream is what getStream takes back to retrieve the same bytes.
 */
trait StreamPersister {

  /**
    *
    * @param in - the input stream to be read
    * @param path - A path to locate the saved stream, this is optional and could be ignored
    * @return - A unique locator for the stream
    */
  def saveStream(in: InputStream, path: String*): Try[UniqueLocator]
  /**
   * A failure is returned inside the Try rather than thrown.
   */
  def getStream(location: UniqueLocator): Try[InputStream]

}
