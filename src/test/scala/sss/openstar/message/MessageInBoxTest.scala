/*
 * Exercises MessageInBox over a fresh in-memory HSQLDB with the message schema applied. The tests
 * cover paging in DefaultOrder (insertion order) and NewestFirst, counting, deleting, and mapping
 * between a message's guid and its row index. Boxes are keyed by user name and share one database,
 * so the tests also check that one box neither finds nor deletes another's messages.
 */
package sss.openstar.message

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import sss.ancillary.Guid
import sss.openstar.common.builders.DbBuilder
import sss.db.Db
import sss.openstar.message.MessageInBox.MessageQueryType.{DefaultOrder, NewestFirst}


object MessageInBoxTest {
  /** A fresh in-memory database with the message schema. */
  def testDb(name: String): Db = DbBuilder.applySchema(Db(s"jdbc:hsqldb:mem:$name"))
}

class MessageInBoxTest {

  private implicit val db: Db = MessageInBoxTest.testDb("inbox")

  private def msg(b: Byte) = Message(MessagePayload(b, Array(b, b)), Guid(), None)

  @Test
  def pagesInBothOrdersAndDeletes(): Unit = {
    val box = MessageInBox("alice")
    val other = MessageInBox("bob")
    val msgs = (1 to 5).map(i => msg(i.toByte))
    msgs.foreach(box.addNew)
    other.addNew(msg(9))

    assertEquals(msgs.take(2), box.page(0, 2, DefaultOrder).map(_.msg))
    // Page 1 of size 2 skips two messages and gives the third and fourth. With five messages, page
    // 2 NewestFirst holds only the oldest.
    assertEquals(msgs.slice(2, 4), box.page(1, 2, DefaultOrder).map(_.msg))
    assertEquals(msgs.reverse.take(2), box.page(0, 2, NewestFirst).map(_.msg))
    assertEquals(Seq(msgs.head), box.page(2, 2, NewestFirst).map(_.msg))
    assertEquals(5L, box.count(DefaultOrder))

    assertTrue(box.delete(msgs(1).guid))
    // Deleting an already deleted guid, or one held by another box, returns false.
    assertFalse(box.delete(msgs(1).guid))
    assertFalse(other.delete(msgs(2).guid))
    assertEquals(4L, box.count(DefaultOrder))
    assertEquals(None, box.find(msgs(1).guid))
    // After deleting the second message, the first page closes up to the first and third.
    assertEquals(Seq(msgs(0), msgs(2)), box.page(0, 2, DefaultOrder).map(_.msg))
  }

  @Test
  def guidAndIdMapBothWays(): Unit = {
    val box = MessageInBox("carol")
    val m = msg(3)
    val saved = box.addNew(m).get
    // Adding the same guid a second time yields None and stores no second row.
    assertEquals(None, box.addNew(m))
    assertEquals(saved.index, box.guidToId(m.guid))
    assertEquals(Some(m.guid), box.idToGuid(saved.index))
    assertEquals(m, box.get(saved.index).msg)
    assertEquals(None, MessageInBox("dave").idToGuid(saved.index))
    // An unknown guid throws rather than returning an Option as idToGuid does.
    assertThrows(classOf[NoSuchElementException], () => box.guidToId(Guid()))
  }
}
