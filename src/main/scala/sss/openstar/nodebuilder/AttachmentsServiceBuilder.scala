/*
 * Supplies the node's attachment services lazily. It builds a local file store, a combined service
 * that also reaches other providers through their URL prefixes, and a servlet over the same local
 * store.
 */
package sss.openstar.nodebuilder

import java.io.File

import sss.openstar.attachments.{AttachmentsService, FileStreamPersister, LocalAttachmentsService, RemoteAttachmentsService, RemoteAttachmentsServlet}
import sss.openstar.common.builders.{ConfigBuilder, NodeIdTagBuilder}
import sss.openstar.db.Builder.RequireDb

trait RequireGetProviderPrefix {
  val getProviderPrefix: RemoteAttachmentsService.GetProviderPrefix
}

/** Attachments kept under config `datafolder`/attachments, served to other nodes by the servlet. */
trait AttachmentsServiceBuilder {
  self: RequireDb with ConfigBuilder with NodeIdTagBuilder with RequireGetProviderPrefix =>

  lazy val localAttachmentsService: LocalAttachmentsService = {
    val folder = new File(config.getString("datafolder"), "attachments")
    // Creates the folder and any missing parents; an existing folder is left as it is.
    folder.mkdirs()
    new LocalAttachmentsService(new FileStreamPersister(folder))
  }

  implicit lazy val attachmentsService: AttachmentsService =
    new AttachmentsService(nodeIdTag.nodeId, localAttachmentsService, new RemoteAttachmentsService(getProviderPrefix))

  /**
   * Shares the one local service with attachmentsService, so files stored through either are the
   * ones served to other nodes.
   */
  lazy val remoteAttachmentsServlet: RemoteAttachmentsServlet = new RemoteAttachmentsServlet(localAttachmentsService)
}
