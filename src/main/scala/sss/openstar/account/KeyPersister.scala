package sss.openstar.account

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, DataInputStream, DataOutputStream, File}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, StandardOpenOption}
import javax.crypto.spec.{GCMParameterSpec, PBEKeySpec, SecretKeySpec}
import javax.crypto.{AEADBadTagException, Cipher, SecretKeyFactory}
import scala.util.{Failure, Try}

import sss.ancillary.ByteArrayEncodedStrOps._
import sss.openstar.crypto.SeedBytes.secureSeed

/** An opened key pair and the algorithm it belongs to. */
case class AccountKeys(keysFactory: AccountKeysFactory, privateKey: Array[Byte], publicKey: Array[Byte])

/**
 * Key files: one key pair per NodeIdTag, encrypted under a key derived from its owner's password
 * (PBKDF2, AES-GCM), at folder/nodeId/tag.key with both names base64url-encoded.
 */
class KeyPersister(folder: File, keyFactory: KeyFactory) {

  private val saltLen = 16
  private val ivLen = 12

  private def encode(s: String): String = s.getBytes(UTF_8).toBase64Str

  private def nodeFolder(nodeId: String): File = new File(folder, encode(nodeId))

  private def keyFile(nodeIdTag: NodeIdTag): File = new File(nodeFolder(nodeIdTag.nodeId), encode(nodeIdTag.tag) + ".key")

  private def cipher(mode: Int, password: String, salt: Array[Byte], iv: Array[Byte]): Cipher = {
    val spec = new PBEKeySpec(password.toCharArray, salt, 65536, 256)
    val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded
    val c = Cipher.getInstance("AES/GCM/NoPadding")
    c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv))
    c
  }

  /** None if there is no key file; a Failure if the password doesn't open it. */
  def read(nodeIdTag: NodeIdTag, password: String): Try[Option[AccountKeys]] = Try {
    val f = keyFile(nodeIdTag)
    Option.when(f.isFile) {
      val all = Files.readAllBytes(f.toPath)
      val plain = cipher(Cipher.DECRYPT_MODE, password, all.take(saltLen), all.slice(saltLen, saltLen + ivLen))
        .doFinal(all.drop(saltLen + ivLen))
      val in = new DataInputStream(new ByteArrayInputStream(plain))
      val keysFactory = keyFactory(in.readUTF())
      def bytes(): Array[Byte] = in.readNBytes(in.readInt())
      AccountKeys(keysFactory, bytes(), bytes())
    }
  } recoverWith {
    case _: AEADBadTagException => Failure(new IllegalArgumentException(s"Wrong password for the key of $nodeIdTag"))
  }

  /** Opens the key file of nodeIdTag, or creates it with a new key pair of keysFactory. */
  def findOrCreate(nodeIdTag: NodeIdTag, password: String, keysFactory: AccountKeysFactory): Try[AccountKeys] = synchronized {
    read(nodeIdTag, password) map {
      case Some(keys) => keys
      case None =>
        val (privateKey, publicKey) = keysFactory.createKeyPair()
        val plain = new ByteArrayOutputStream()
        val out = new DataOutputStream(plain)
        out.writeUTF(keysFactory.keysType)
        Seq(privateKey, publicKey) foreach { b => out.writeInt(b.length); out.write(b) }
        val salt = secureSeed(saltLen)
        val iv = secureSeed(ivLen)
        val encrypted = cipher(Cipher.ENCRYPT_MODE, password, salt, iv).doFinal(plain.toByteArray)
        val f = keyFile(nodeIdTag)
        f.getParentFile.mkdirs()
        Files.write(f.toPath, salt ++ iv ++ encrypted, StandardOpenOption.CREATE_NEW)
        AccountKeys(keysFactory, privateKey, publicKey)
    }
  }

  /** The identities that have key files. */
  def listNodeIds(): Seq[String] =
    Option(folder.listFiles()).toSeq.flatten
      .filter(f => f.isDirectory && !f.getName.contains('.'))
      .map(f => new String(f.getName.fromBase64Str, UTF_8))

  /** Moves the key files of nodeId aside, so the identity no longer has any. */
  def hide(nodeId: String): Try[Unit] = Try {
    val f = nodeFolder(nodeId)
    Files.move(f.toPath, new File(folder, s"${f.getName}.hidden${System.currentTimeMillis()}").toPath)
  }
}
