// Stand-in for sss.ancillary.Serialize: binary codec combinators.
// Layout: Int/Long big-endian, Boolean/Byte one byte, byte arrays and UTF-8 strings Int-length-prefixed,
// Option a Boolean marker then the value, sequences an Int count then each element length-prefixed,
// maps a sequence of alternating keys and values.
package sss.ancillary

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets.UTF_8

object Serialize {

  trait Serializer[T] {
    def toBytes(t: T): Array[Byte]
    def fromBytes(b: Array[Byte]): T
  }

  trait ToBytes {
    def toBytes: Array[Byte]
    def ++(other: ToBytes): ToBytes = RawBytes(toBytes ++ other.toBytes)
    def ++(bytes: Array[Byte]): Array[Byte] = toBytes ++ bytes
  }

  private case class RawBytes(toBytes: Array[Byte]) extends ToBytes

  // Reads its value from the front of the bytes and returns it with the remaining bytes.
  trait DeSerializeTarget {
    type t
    def extract(bytes: Array[Byte]): (t, Array[Byte])
  }

  private def mapped[B](d: DeSerializeTarget)(f: d.t => B): DeSerializeTarget { type t = B } =
    new DeSerializeTarget {
      type t = B
      def extract(bytes: Array[Byte]): (B, Array[Byte]) = {
        val (a, rest) = d.extract(bytes)
        (f(a), rest)
      }
    }

  case class ByteSerializer(b: Byte) extends ToBytes {
    def toBytes: Array[Byte] = Array(b)
  }

  case class BooleanSerializer(b: Boolean) extends ToBytes {
    def toBytes: Array[Byte] = Array[Byte](if (b) 1 else 0)
  }

  case class IntSerializer(i: Int) extends ToBytes {
    def toBytes: Array[Byte] = ByteBuffer.allocate(4).putInt(i).array()
  }

  case class LongSerializer(l: Long) extends ToBytes {
    def toBytes: Array[Byte] = ByteBuffer.allocate(8).putLong(l).array()
  }

  case class ByteArraySerializer(bytes: Array[Byte]) extends ToBytes {
    def toBytes: Array[Byte] = IntSerializer(bytes.length) ++ bytes
  }

  case class StringSerializer(s: String) extends ToBytes {
    def toBytes: Array[Byte] = ByteArraySerializer(s.getBytes(UTF_8)).toBytes
  }

  object OptionSerializer {
    def apply[T](o: Option[T], f: T => ToBytes): ToBytes =
      o.fold[ToBytes](BooleanSerializer(false))(v => BooleanSerializer(true) ++ f(v))
    def apply[T](o: Option[T])(f: T => ToBytes)(implicit d: DummyImplicit): ToBytes = apply(o, f)
  }

  object SequenceSerializer {
    def apply(s: Seq[ToBytes]): ToBytes = apply(s.map(_.toBytes))
    def apply(s: Seq[Array[Byte]])(implicit d: DummyImplicit): ToBytes =
      s.foldLeft[ToBytes](IntSerializer(s.size))((acc, e) => acc ++ ByteArraySerializer(e))
  }

  object MapSerializer {
    def apply[K, V](m: Map[K, V])(kf: K => ToBytes, vf: V => ToBytes): ToBytes =
      SequenceSerializer(m.toSeq.flatMap { case (k, v) => Seq(kf(k), vf(v)) })
  }

  object ByteDeSerialize extends DeSerializeTarget {
    type t = Byte
    def extract(bytes: Array[Byte]): (Byte, Array[Byte]) = (bytes.head, bytes.tail)
  }

  object BooleanDeSerialize extends DeSerializeTarget {
    type t = Boolean
    def extract(bytes: Array[Byte]): (Boolean, Array[Byte]) = (bytes.head != 0, bytes.tail)
  }

  object IntDeSerialize extends DeSerializeTarget {
    type t = Int
    def extract(bytes: Array[Byte]): (Int, Array[Byte]) = (ByteBuffer.wrap(bytes, 0, 4).getInt, bytes.drop(4))
  }

  object LongDeSerialize extends DeSerializeTarget {
    type t = Long
    def extract(bytes: Array[Byte]): (Long, Array[Byte]) = (ByteBuffer.wrap(bytes, 0, 8).getLong, bytes.drop(8))
  }

  object ByteArrayDeSerialize extends DeSerializeTarget {
    type t = Array[Byte]
    def extract(bytes: Array[Byte]): (Array[Byte], Array[Byte]) = {
      val (len, rest) = IntDeSerialize.extract(bytes)
      require(len >= 0 && len <= rest.length, s"Bad byte array length $len")
      rest.splitAt(len)
    }
    def apply[T](f: Array[Byte] => T): DeSerializeTarget { type t = T } = mapped(this)(f)
  }

  object StringDeSerialize extends DeSerializeTarget {
    type t = String
    def extract(bytes: Array[Byte]): (String, Array[Byte]) = {
      val (b, rest) = ByteArrayDeSerialize.extract(bytes)
      (new String(b, UTF_8), rest)
    }
    def apply[T](f: String => T): DeSerializeTarget { type t = T } = mapped(this)(f)
  }

  case class OptionDeSerialize[T](d: DeSerializeTarget { type t = T }) extends DeSerializeTarget {
    type t = Option[T]
    def extract(bytes: Array[Byte]): (Option[T], Array[Byte]) = {
      val (present, rest) = BooleanDeSerialize.extract(bytes)
      if (present) {
        val (v, after) = d.extract(rest)
        (Some(v), after)
      } else (None, rest)
    }
  }

  case class SequenceDeSerialize[T](f: Array[Byte] => T) extends DeSerializeTarget {
    type t = Seq[T]
    def extract(bytes: Array[Byte]): (Seq[T], Array[Byte]) = {
      val (n, rest) = IntDeSerialize.extract(bytes)
      (0 until n).foldLeft((Vector.empty[T], rest)) { case ((acc, r), _) =>
        val (e, after) = ByteArrayDeSerialize.extract(r)
        (acc :+ f(e), after)
      }
    }
  }

  case class MapDeSerialize[K, V](kf: Array[Byte] => K, vf: Array[Byte] => V) extends DeSerializeTarget {
    type t = Map[K, V]
    def extract(bytes: Array[Byte]): (Map[K, V], Array[Byte]) = {
      val (kvs, rest) = SequenceDeSerialize(identity[Array[Byte]]).extract(bytes)
      (kvs.grouped(2).map(kv => kf(kv(0)) -> vf(kv(1))).toMap, rest)
    }
  }

  private class Reader(private var rest: Array[Byte]) {
    def apply(d: DeSerializeTarget): d.t = {
      val (v, after) = d.extract(rest)
      rest = after
      v
    }
  }

  // Reads the targets in order from the front of the bytes.
  implicit class SerializeHelper(private val bytes: Array[Byte]) extends AnyVal {
    def extract(a: DeSerializeTarget): a.t = new Reader(bytes)(a)
    def extract(a: DeSerializeTarget, b: DeSerializeTarget): (a.t, b.t) = {
      val r = new Reader(bytes)
      (r(a), r(b))
    }
    def extract(a: DeSerializeTarget, b: DeSerializeTarget, c: DeSerializeTarget): (a.t, b.t, c.t) = {
      val r = new Reader(bytes)
      (r(a), r(b), r(c))
    }
    def extract(a: DeSerializeTarget, b: DeSerializeTarget, c: DeSerializeTarget,
                d: DeSerializeTarget): (a.t, b.t, c.t, d.t) = {
      val r = new Reader(bytes)
      (r(a), r(b), r(c), r(d))
    }
    def extract(a: DeSerializeTarget, b: DeSerializeTarget, c: DeSerializeTarget,
                d: DeSerializeTarget, e: DeSerializeTarget): (a.t, b.t, c.t, d.t, e.t) = {
      val r = new Reader(bytes)
      (r(a), r(b), r(c), r(d), r(e))
    }
    def extract(a: DeSerializeTarget, b: DeSerializeTarget, c: DeSerializeTarget,
                d: DeSerializeTarget, e: DeSerializeTarget, f: DeSerializeTarget): (a.t, b.t, c.t, d.t, e.t, f.t) = {
      val r = new Reader(bytes)
      (r(a), r(b), r(c), r(d), r(e), r(f))
    }
    def extract(a: DeSerializeTarget, b: DeSerializeTarget, c: DeSerializeTarget,
                d: DeSerializeTarget, e: DeSerializeTarget, f: DeSerializeTarget,
                g: DeSerializeTarget): (a.t, b.t, c.t, d.t, e.t, f.t, g.t) = {
      val r = new Reader(bytes)
      (r(a), r(b), r(c), r(d), r(e), r(f), r(g))
    }
  }
}
