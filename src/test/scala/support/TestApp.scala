/*
 * Builds one Play application for the whole test run and gives tests helpers on top of it:
 * dependency lookup, unique names, direct inserts of users and contacts, reads of user columns,
 * fake GET and POST requests, and sign-in. Every helper goes through app, so the first call,
 * whichever it is, starts the application.
 */
package support

import java.util.UUID

import anorm._
import play.api.db.Database
import play.api.inject.guice.GuiceApplicationBuilder
import play.api.libs.json.Json
import play.api.mvc.Result
import play.api.test.FakeRequest
import play.api.test.Helpers._
import play.api.{Application, Play}

import scala.concurrent.Future
import scala.reflect.ClassTag

/**
 * One application for the test run, joined as the program joins it, on the test database that
 * scripts/start-postgres.sh creates (TEST_DATABASE_URL overrides it).
 */
object TestApp {
  /**
   * Lazy, so the application is built and started once, on first use; the database URL comes from
   * TEST_DATABASE_URL when it is set.
   */
  lazy val app: Application = {
    val application = new GuiceApplicationBuilder()
      .configure("db.default.url" -> sys.env.getOrElse("TEST_DATABASE_URL", "jdbc:postgresql://localhost:54329/users_test"))
      .build()
    Play.start(application)
    application
  }

  def instance[T: ClassTag]: T = app.injector.instanceOf[T]

  def db: Database = instance[Database]

  /**
   * Adds the first 8 characters of a random UUID, so a prefix of 3 letters gives an 11-character
   * name that is unique across runs.
   */
  def newName(prefix: String): String = prefix + UUID.randomUUID().toString.take(8)

  /** Inserts a user, and a contact of the same code when a contact name is given. */
  def addUser(login: String, password: String = "pw", attempts: Int = 0, applicative: Boolean = false,
              isAdmin: Option[String] = None, contactName: Option[String] = None, email: Option[String] = None): Unit =
    db.withConnection { implicit c =>
      // A contact is created only when a name is given; its code is the highest existing code plus
      // 1, or 1 when the table is empty.
      val code = contactName.map(_ => SQL"select coalesce(max(codecontact) + 1, 1) from contacts".as(SqlParser.scalar[Int].single))
      code.foreach(id => SQL"insert into contacts (codecontact, nom, email) values ($id, ${contactName.get}, $email)".executeUpdate())
      // When there is no contact, code is None and codecontact is stored as NULL.
      SQL"""insert into utilisateurs (login, password, codecontact, nbessaisconnexion, applicatif, isadmin)
            values ($login, $password, $code, $attempts, $applicative, $isAdmin)""".executeUpdate()
    }

  def column(login: String, name: String): Option[String] = db.withConnection { implicit c =>
    // The column name is spliced into the SQL text because it cannot be bound as a parameter; the
    // cast to text reads any type as a string, a NULL gives None, and an unknown login throws.
    SQL(s"select $name::text from utilisateurs where login = {login}").on("login" -> login).as(SqlParser.scalar[Option[String]].single)
  }

  def get(path: String, headers: (String, String)*): Future[Result] =
    route(app, FakeRequest(GET, path).withHeaders(headers: _*)).get

  def post(path: String, headers: (String, String)*): Future[Result] =
    route(app, FakeRequest(POST, path).withHeaders(headers: _*)).get

  def postJson(path: String, body: (String, String)*): Future[Result] =
    // Body pairs become a JSON object of strings; when a key repeats, toMap keeps its last value.
    route(app, FakeRequest(POST, path).withJsonBody(Json.toJson(body.toMap))).get

  def basic(login: String, password: String): (String, String) =
    "Authorization" -> ("Basic " + java.util.Base64.getEncoder.encodeToString(s"$login:$password".getBytes))

  /** Signs in and returns the token that the service answers. */
  def signIn(login: String, password: String = "pw"): String = {
    val result = get("/user/login", basic(login, password))
    // Fails with the login and the status unless sign-in answers OK, then returns the JSON string
    // body.
    assert(status(result) == OK, s"sign-in of $login answered ${status(result)}")
    contentAsJson(result).as[String]
  }
}
