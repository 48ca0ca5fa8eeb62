/*
 * Exercises ReqDao against the shared test database: raw SQL text from the console, the last
 * schema evolution, and the life of an execution with its journal and filters. Names come from
 * newName, so rows left by earlier runs do not disturb the assertions.
 */
package dao

import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test
import support.TestApp._

class ReqDaoTest {
  private val reqDao = instance[ReqDao]

  @Test def sqlConsoleRunsTextAndReadsTheLastEvolution(): Unit = {
    val name = newName("console")
    assertEquals(1, reqDao.insertOrUpdate(s"insert into parametres (identifiant, valeur) values ('$name', 'on')"))
    assertEquals(Seq("on"), reqDao.select(s"select valeur from parametres where identifiant = '$name'"))
    // The last evolution comes back as one pipe-joined string.
    assertEquals("1|applied|", reqDao.selectPlay())
  }

  @Test def executionLife(): Unit = {
    val login = newName("exec")
    val start = DateTime.now
    reqDao.createExecution(newName("exec"), "token")
    val id = reqDao.createExecution(login, "token")
    // The second execution was created last, so it heads the list; this holds only while nothing
    // else creates executions in between.
    val running = reqDao.getLastExecution().head
    assertEquals(id, running.id)
    assertEquals((login, None, 0), (running.login, running.duration, running.codestatut))

    reqDao.addInJournal(running.id, "first")
    reqDao.addInJournal(running.id, "second")
    assertEquals(Set(Some("first"), Some("second")), reqDao.getJournal(running.id).map(_.commentaire).toSet)
    assertEquals(None, reqDao.getExecutionById(running.id).get.duration)

    assertEquals(1, reqDao.updateExecution(running.id, Some("done"), 2))
    val done = reqDao.getExecutionById(running.id).get
    assertTrue(done.duration.isDefined)
    // Updating sets the comment and status and fills in the duration; the two journal lines remain
    // attached.
    assertEquals((Some("done"), 2, 2), (done.commentaires, done.codestatut, done.journaux.size))
    assertEquals(None, reqDao.getExecutionById(-1))

    def found(from: Option[DateTime], to: Option[DateTime], user: Option[String]) =
      reqDao.getExecutionByFilter(from, to, user).map(_.map(_.id))
    // The user filter ignores case, since the upper-cased login still matches.
    assertEquals(Some(Seq(running.id)), found(None, None, Some(login.toUpperCase)))
    assertTrue(found(Some(start.minusHours(1)), None, None).get.contains(running.id))
    assertEquals(Some(Seq(running.id)), found(Some(start.minusHours(1)), Some(start.plusHours(1)), Some(login)))
    // An empty result comes back as None, not as an empty Seq.
    assertEquals(None, found(None, Some(start.minusHours(1)), Some(login)))
  }
}
