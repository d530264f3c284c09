// Stand-in for small sss.ancillary helpers: failing with an exception, awaiting futures, base64url strings.
package sss.ancillary

import java.util.Base64

import scala.concurrent.duration.Duration
import scala.concurrent.{Await, Future}

object FailWithException {
  def fail(msg: String): Nothing = throw new RuntimeException(msg)
}

object FutureOps {
  implicit class AwaitResult[T](private val f: Future[T]) extends AnyVal {
    def await(): T = Await.result(f, Duration.Inf)
  }
}

object ByteArrayEncodedStrOps {
  implicit class ByteArrayToBase64Str(private val bytes: Array[Byte]) extends AnyVal {
    def toBase64Str: String = Base64.getUrlEncoder.withoutPadding.encodeToString(bytes)
  }

  implicit class Base64StrToByteArray(private val s: String) extends AnyVal {
    def fromBase64Str: Array[Byte] = Base64.getUrlDecoder.decode(s)
  }
}
