/*
 * Drives the reset, invitation and password endpoints through the shared application, and checks
 * both the stored columns and the mails sent. The companion object starts the application,
 * attaches an in-memory appender to the producer logger, which receives every mail the Producer
 * sends, and pins the application name. Each test instance reads that object, so this setup runs
 * once before the first request. A mail is read back as the JSON that follows the routing key in
 * the last logged line.
 */
package controllers

import anorm._
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import org.junit.Assert._
import org.junit.Test
import org.slf4j.LoggerFactory
import play.api.libs.json.{JsValue, Json}
import play.api.test.Helpers._
import support.TestApp._

import scala.collection.JavaConverters._

object PasswordTest {
  /** The mails that the Producer stand-in writes to the log. */
  val mails = new ListAppender[ILoggingEvent]
  // Touching the lazy app starts the application before the appender is attached, so logging set
  // up at start runs first.
  app
  mails.start()
  // The cast holds only while SLF4J is bound to logback; otherwise it throws ClassCastException.
  LoggerFactory.getLogger("producer").asInstanceOf[ch.qos.logback.classic.Logger].addAppender(mails)
  db.withConnection { implicit c =>
    // The upsert works whether or not the row exists, and fixes the name that the subject
    // assertions expect in brackets.
    SQL"insert into parametres values ('applicationName', 'Eau') on conflict (identifiant) do update set valeur = 'Eau'".executeUpdate()
  }
}

class PasswordTest {
  // Read at construction, so the appender is attached before a test's first mail.
  private val mails = PasswordTest.mails

  /**
   * Takes the most recent event of all tests and drops the text before the first brace, so
   * 'sendTopic [mail.send] {...}' parses as '{...}'. It throws when no mail was logged yet.
   */
  private def lastMail: JsValue = Json.parse(mails.list.asScala.last.getFormattedMessage.dropWhile(_ != '{'))

  /**
   * The contact name 'Rose <login>' is the one the invitation greeting is checked against.
   */
  private def userWithMail(prefix: String, attempts: Int = 0): String = {
    val login = newName(prefix)
    addUser(login, attempts = attempts, contactName = Some("Rose " + login), email = Some(s"$login@example.org"))
    login
  }

  private def message = (lastMail \ "message").as[String]

  @Test def resetByLoginMailsALink(): Unit = {
    // The user starts at 2 failed attempts, so the reset is also seen to set the count back to 0.
    val login = userWithMail("rst", attempts = 2)
    assertEquals(OK, status(postJson("/user/reset", "login" -> login)))
    val token = column(login, "resetpassword").get
    assertEquals(s"$login@example.org", (lastMail \ "to").as[String])
    assertEquals("[Eau] Mot de passe oublié ?", (lastMail \ "subject").as[String])
    assertTrue(message.contains(s"/#/reset?token=$token"))
    assertEquals(Some("0"), column(login, "nbessaisconnexion"))

    // With module Observatoire the link has the form /reset/<token>; the column is read again
    // because the second reset stores a new value.
    assertEquals(OK, status(postJson("/user/reset", "login" -> login, "module" -> "Observatoire")))
    assertTrue(message.contains("/reset/" + column(login, "resetpassword").get))
  }

  @Test def resetNeedsAUserWithAnEmail(): Unit = {
    val (noContact, noEmail) = (newName("nct"), newName("nem"))
    addUser(noContact)
    addUser(noEmail, contactName = Some("Noe"))
    for (login <- Seq(newName("nobody"), noContact, noEmail))
      assertEquals(NOT_FOUND, status(postJson("/user/reset", "login" -> login)))
    // A body without a login field fails to read as JSON input, hence BAD_REQUEST rather than
    // NOT_FOUND.
    assertEquals(BAD_REQUEST, status(postJson("/user/reset", "name" -> noEmail)))
  }

  @Test def resetByEmailMailsTheOneUser(): Unit = {
    val login = userWithMail("eml")
    assertEquals(OK, status(postJson("/user/reset/email", "email" -> s"$login@example.org")))
    assertTrue(message.contains(column(login, "resetpassword").get))
    assertEquals(NOT_FOUND, status(postJson("/user/reset/email", "email" -> s"${newName("nobody")}@example.org")))

    // A fresh address keeps earlier runs from adding users to it; two users sharing it are refused
    // with 413.
    val shared = s"${newName("shared")}@example.org"
    addUser(newName("one"), contactName = Some("One"), email = Some(shared))
    addUser(newName("two"), contactName = Some("Two"), email = Some(shared))
    assertEquals(REQUEST_ENTITY_TOO_LARGE, status(postJson("/user/reset/email", "email" -> shared)))
  }

  @Test def mobileResetMailsACodeThatIsAccepted(): Unit = {
    val login = userWithMail("mob")
    assertEquals(OK, status(postJson("/user/reset", "login" -> login, "module" -> "MOBILE")))
    val code = column(login, "resetpassword").get
    // With module MOBILE the stored value is a code, mailed in bold instead of as a link.
    assertTrue(message.contains(s"<b>$code</b>"))
    assertEquals(OK, status(postJson("/user/reset/code", "login" -> login, "resetCode" -> code)))
  }

  @Test def wrongResetCodesCountUpToTooManyRequests(): Unit = {
    val login = userWithMail("cod", attempts = 3)
    assertEquals(NOT_FOUND, status(postJson("/user/reset/code", "login" -> login, "resetCode" -> "x")))
    // A wrong code raises the count from 3 to 4, and the next attempt is refused outright with
    // 429.
    assertEquals(Some("4"), column(login, "nbessaisconnexion"))
    assertEquals(TOO_MANY_REQUESTS, status(postJson("/user/reset/code", "login" -> login, "resetCode" -> "x")))
    assertEquals(NOT_FOUND, status(postJson("/user/reset/code", "login" -> newName("nobody"), "resetCode" -> "x")))
  }

  @Test def initMailsAnInviteOnce(): Unit = {
    val login = userWithMail("ini")
    assertEquals(OK, status(postJson("/user/init", "login" -> login)))
    assertTrue(message.contains(s"Bonjour Rose $login"))
    assertTrue(message.contains("/#/reset?token=" + column(login, "resetpassword").get))
    assertEquals("[Eau] Initialiser votre mot de passe", (lastMail \ "subject").as[String])
    // A second invitation for the same login is refused with CONFLICT.
    assertEquals(CONFLICT, status(postJson("/user/init", "login" -> login)))
    assertEquals(NOT_FOUND, status(postJson("/user/init", "login" -> newName("nobody"))))
  }

  @Test def mailedTokenSetsThePasswordOnce(): Unit = {
    val login = userWithMail("pwd")
    assertEquals(OK, status(postJson("/user/init", "login" -> login)))
    val token = column(login, "resetpassword").get
    assertEquals(OK, status(postJson("/user/password", "token" -> token, "password" -> "new")))
    // The token works once; reusing it answers BAD_REQUEST.
    assertEquals(BAD_REQUEST, status(postJson("/user/password", "token" -> token, "password" -> "other")))
    signIn(login, "new")
  }

  @Test def mobileCodeSetsThePassword(): Unit = {
    val login = userWithMail("pwm", attempts = 3)
    assertEquals(OK, status(postJson("/user/reset", "login" -> login, "module" -> "MOBILE")))
    val code = column(login, "resetpassword").get
    assertEquals(BAD_REQUEST, status(postJson("/user/password/mobile", "login" -> login, "resetCode" -> "x", "password" -> "new")))
    // The reset sets the count from 3 back to 0, and the wrong code brings it to 1.
    assertEquals(Some("1"), column(login, "nbessaisconnexion"))
    assertEquals(OK, status(postJson("/user/password/mobile", "login" -> login, "resetCode" -> code, "password" -> "new")))
    signIn(login, "new")

    val blocked = userWithMail("blk", attempts = 5)
    // A user already at 5 attempts is refused before the code is checked.
    assertEquals(TOO_MANY_REQUESTS, status(postJson("/user/password/mobile", "login" -> blocked, "resetCode" -> "x", "password" -> "new")))
  }
}
