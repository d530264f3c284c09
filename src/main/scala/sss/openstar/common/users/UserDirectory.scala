package sss.openstar.common.users

import sss.openstar.account.KeyPersister

import scala.concurrent.Future

/** The users that have a local key file. */
class UserDirectory(keyPersister: KeyPersister) {

  def listUsers(): Seq[String] = keyPersister.listNodeIds()

  /** Hides the user's key files, so the user counts as missing again. */
  def deleteUser(user: String): Future[Unit] = Future.fromTry(keyPersister.hide(user))
}
