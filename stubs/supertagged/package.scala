// Stand-in for the supertagged library: tags are plain aliases, so tagging returns the value as is.
package object supertagged {

  trait Tagger[T] {
    def apply(value: T): T = value
  }

  implicit class PostfixSugar[T](private val value: T) extends AnyVal {
    def @@(tagger: Tagger[T]): T = tagger(value)
  }
}
