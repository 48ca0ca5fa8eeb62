/*
 * Checks sign-in by Basic credentials, the JWT it answers, and the check, logout and applicative
 * endpoints that take that token back. Users are added straight into the database through TestApp,
 * with unique logins, so tests never share rows. Claims are read from the token's payload without
 * checking its signature. The tests also fix the attempt rules: a success resets the count, and
 * from 4 failures on every sign-in is refused.
 */
package controllers

import anorm._
import dao.InstallParameterDao
import model.InstallParameter
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test
import pdi.jwt.{Jwt, JwtAlgorithm}
import play.api.libs.json.Json
import play.api.test.Helpers._
import support.TestApp._

class SignInTest {

  /**
   * Splits the JWT at its dots, URL-safe Base64-decodes the middle part, which is the payload, and
   * looks up one field in its JSON; the decoder accepts the missing padding.
   */
  private def claim(token: String, name: String) =
    Json.parse(java.util.Base64.getUrlDecoder.decode(token.split("\\.")(1))) \ name

  @Test def signInAnswersATokenHeldByTheUser(): Unit = {
    val login = newName("sign")
    addUser(login, "secret", attempts = 2)
    // A pending reset value is set so that sign-in can be seen to clear it.
    db.withConnection { implicit c => SQL"update utilisateurs set resetpassword = 'pending' where login = $login".executeUpdate() }
    val token = signIn(login, "secret")
    assertEquals(login, claim(token, "login").as[String])
    assertEquals(Some(token), column(login, "token"))
    assertEquals(Some("0"), column(login, "nbessaisconnexion"))
    assertEquals(None, column(login, "resetpassword"))
  }

  @Test def tokenListsTheModulesWithLicences(): Unit = {
    val (licensed, unlicensed) = (newName("MOD"), newName("MOD"))
    val installParameterDao = instance[InstallParameterDao]
    installParameterDao.insert(Seq(InstallParameter(licensed, 0), InstallParameter(unlicensed, 3)))
    // The second insert holds the values that find reports for each module: licensed ends with 2
    // licences and unlicensed with 0, and the token's license claim follows them.
    installParameterDao.insert(Seq(InstallParameter(licensed, 2, dte_fin = Some(DateTime.now)), InstallParameter(unlicensed, 0)))
    assertEquals(Seq(2), installParameterDao.find().filter(_.module == licensed).map(_.nbLicence))
    val login = newName("lic")
    addUser(login)
    val modules = claim(signIn(login), "license").as[Seq[String]]
    assertTrue(modules.contains(licensed))
    assertFalse(modules.contains(unlicensed))
  }

  @Test def signInRefusals(): Unit = {
    val login = newName("ref")
    addUser(login)
    assertEquals(UNAUTHORIZED, status(get("/user/login", basic(newName("nobody"), "pw"))))
    assertEquals(UNAUTHORIZED, status(get("/user/login", "Authorization" -> "Bearer abc")))
    assertEquals(UNAUTHORIZED, status(get("/user/login")))
    // A user whose end date lies two days in the past is refused like an unknown one.
    db.withConnection { implicit c => SQL"update utilisateurs set datefin = now() - interval '2 days' where login = $login".executeUpdate() }
    assertEquals(UNAUTHORIZED, status(get("/user/login", basic(login, "pw"))))
  }

  @Test def wrongPasswordsCountUpToTooManyRequests(): Unit = {
    val login = newName("try")
    addUser(login, attempts = 3)
    assertEquals(UNAUTHORIZED, status(get("/user/login", basic(login, "wrong"))))
    assertEquals(Some("4"), column(login, "nbessaisconnexion"))
    // At 4 failures even the right password is refused, and after both calls the count stands at
    // 5.
    assertEquals(TOO_MANY_REQUESTS, status(get("/user/login", basic(login, "wrong"))))
    assertEquals(TOO_MANY_REQUESTS, status(get("/user/login", basic(login, "pw"))))
    assertEquals(Some("5"), column(login, "nbessaisconnexion"))
  }

  @Test def applicativeAccounts(): Unit = {
    val (plain, rights) = (newName("app"), newName("app"))
    addUser(plain, applicative = true)
    addUser(rights, applicative = true, isAdmin = Some("1"))
    db.withConnection { implicit c => SQL"insert into utilisateurs_habilitations values ($rights, $rights)".executeUpdate() }
    assertEquals(UNAUTHORIZED, status(get("/user/login", basic(plain, "pw"))))
    // The account with admin rights and a habilitation signs in, except when the Module header
    // says MOBILE; the plain applicative account never does.
    assertEquals(UNAUTHORIZED, status(get("/user/login", basic(rights, "pw"), "Module" -> "MOBILE")))
    val token = signIn(rights)
    // This endpoint reads the token from a header named token and answers the login as a JSON
    // string.
    val answer = get("/user/applicative", "token" -> s"Bearer $token")
    assertEquals(OK, status(answer))
    assertEquals(rights, contentAsJson(answer).as[String])

    val user = newName("usr")
    addUser(user)
    assertEquals(FORBIDDEN, status(get("/user/applicative", "token" -> s"Bearer ${signIn(user)}")))
    assertEquals(UNAUTHORIZED, status(get("/user/applicative", "token" -> "Bearer a.b.c")))
    assertEquals(UNAUTHORIZED, status(get("/user/applicative")))
  }

  @Test def checkAnswersOnlyForTheStoredToken(): Unit = {
    val login = newName("chk")
    addUser(login)
    val first = signIn(login)
    assertEquals(OK, status(get("/user/check", "token" -> s"Bearer $first")))
    val second = signIn(login)
    // Only the token stored last passes: the first one fails once a second sign-in replaces it.
    assertEquals(UNAUTHORIZED, status(get("/user/check", "token" -> s"Bearer $first")))
    assertEquals(UNAUTHORIZED, status(get("/user/check", "token" -> s"Bearer ${second}x")))
    // No token header answers BAD_REQUEST, while a token that fails answers UNAUTHORIZED.
    assertEquals(BAD_REQUEST, status(get("/user/check")))
    assertEquals(OK, status(post("/user/logout", "Authorization" -> s"Bearer $second")))
    assertEquals(UNAUTHORIZED, status(get("/user/check", "token" -> s"Bearer $second")))
    val third = signIn(login)
    db.withConnection { implicit c => SQL"delete from utilisateurs where login = $login".executeUpdate() }
    // A token whose user row is gone no longer passes.
    assertEquals(UNAUTHORIZED, status(get("/user/check", "token" -> s"Bearer $third")))
  }

  @Test def logoutClearsTheToken(): Unit = {
    val login = newName("out")
    addUser(login)
    val token = signIn(login)
    assertEquals(OK, status(post("/user/logout", "Authorization" -> s"Bearer $token")))
    assertEquals(None, column(login, "token"))
    // Logging out again with the cleared token answers BAD_REQUEST.
    assertEquals(BAD_REQUEST, status(post("/user/logout", "Authorization" -> s"Bearer $token")))
    assertEquals(UNAUTHORIZED, status(post("/user/logout", basic(login, "pw"))))
    val kept = signIn(login)
    // Built with the same login claim but signed with another key, this token is refused, and the
    // stored token is left untouched.
    val otherKey = Jwt.encode(Json.obj("login" -> login).toString, "another key", JwtAlgorithm.HS256)
    assertEquals(UNAUTHORIZED, status(post("/user/logout", "Authorization" -> s"Bearer $otherKey")))
    assertEquals(Some(kept), column(login, "token"))
  }
}
