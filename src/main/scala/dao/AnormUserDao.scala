/*
 * Implements UserDao with Anorm over a Play Database, using the utilisateurs table and reading
 * from contacts, parametres and utilisateurs_habilitations. Each method opens its own connection
 * through withConnection, so consecutive calls share no transaction. Sessions live in the token
 * column: update sets it, while logout and logoutByLogin null it. Password resets store a code in
 * resetpassword; findByReset and findByLoginAndReset look that code up, and updatePassword clears
 * it. Failed logins are counted in nbessaisconnexion, and getMaximumConnexionAttempts reads a
 * limit from parametres.
 */
package dao

import anorm._
import anorm.SqlParser.{scalar, str}
import fr.aquasys.daeau.user.model.UserHabilitation
import javax.inject.Inject
import model.User
import play.api.db.Database

class AnormUserDao @Inject() (database: Database) extends UserDao {

  /**
   * singleOpt gives None when no row matches but throws if more than one row comes back.
   */
  override def find(login: String): Option[User] = database.withConnection { implicit connection =>
    SQL"select * from utilisateurs where login = $login".as(User.parser.singleOpt)
  }

  /**
   * Both sides are lowercased, so "Admin" finds a row stored as "admin". Two logins differing only
   * by case make singleOpt throw.
   */
  override def findLower(login: String): Option[User] = database.withConnection { implicit connection =>
    SQL"select * from utilisateurs where lower(login) = lower($login)".as(User.parser.singleOpt)
  }

  override def getToken(login: String): String = database.withConnection { implicit connection =>
    // an unknown login and a cleared (NULL) token both read as "".
    SQL"select token from utilisateurs where login = $login".as(str("token").?.singleOpt).flatten.getOrElse("")
  }

  override def auth(login: String, password: String): Option[User] = database.withConnection { implicit connection =>
    SQL"select * from utilisateurs where login = $login and password=$password".as(User.parser.singleOpt)
  }

  // Returns the login, or "ErrorNotFound" / "ErrorMultiple" when the email does not match exactly one user
  override def getLoginByEmail(email: String): String = database.withConnection { implicit connection =>
    // Only contacts linked to some user are counted, and their codes are read as Double.
    val codesContact = SQL"select codecontact from contacts where email = $email and codecontact in (select codecontact from utilisateurs)".as(scalar[Double].*)
    if (codesContact.isEmpty) {
      "ErrorNotFound"
    } else if (codesContact.length > 1) {
      "ErrorMultiple"
    } else {
      // One contact code linked to two logins also yields "ErrorMultiple".
      val logins = SQL"select login from utilisateurs where codecontact = ${codesContact.head}".as(scalar[String].*)
      if(logins.isEmpty) "ErrorNotFound"
      else if( logins.length > 1) "ErrorMultiple"
      else logins.head
    }
  }

  override def update(token: String, login: String): Unit = database.withConnection { implicit connection =>
    SQL"UPDATE utilisateurs set token=$token where login=$login".executeUpdate()
  }

  /**
   * Returns the number of rows cleared, so 0 means no user held that token.
   */
  override def logout(token: String): Int = database.withConnection { implicit connection =>
    SQL"UPDATE utilisateurs set token=null where token=$token".executeUpdate()
  }

  override def logoutByLogin(login: String): Int = database.withConnection { implicit connection =>
    SQL"UPDATE utilisateurs set token=null where login=$login".executeUpdate()
  }

  /**
   * Passing None writes NULL and clears any pending reset code.
   */
  override def resetPassword(login: String, token: Option[String]): Unit = database.withConnection {
    implicit connection =>
      SQL"UPDATE utilisateurs set resetpassword=$token where login=$login".executeUpdate()
  }

  override def findByLoginAndReset(login: String, resetCode: String): Option[User] = database.withConnection {
    implicit connection =>
      SQL"select * from utilisateurs where login=$login and resetpassword=$resetCode".as(User.parser.singleOpt)
  }

  override def findByReset(token: String): Option[User] = database.withConnection {
    implicit connection =>
      SQL"select * from utilisateurs where resetpassword=$token".as(User.parser.singleOpt)
  }

  override def updatePassword(login: String, password: String): Unit = database.withConnection {
    implicit connection =>
    // Nulling resetpassword means the reset code that was used no longer matches in findByReset,
    // and datemaj is stamped with the database time.
    SQL"UPDATE utilisateurs SET password=$password, resetpassword=null, datemaj=now() WHERE login=$login;"
      .executeUpdate()
  }

  /**
   * The count is read and written in two separate statements; for example, a stored 3 becomes 4.
   * An unknown login gives 0 + 1 = 1, but the update then changes no row.
   */
  override def incrementConnexionAttempt(login: String): Unit = database.withConnection { implicit connection =>
    val connexionAttempts = SQL"select nbessaisconnexion from utilisateurs where login = $login"
      .as(scalar[Int].singleOpt).getOrElse(0) + 1

    SQL"UPDATE utilisateurs set nbessaisconnexion=$connexionAttempts where login=$login"
      .executeUpdate()
  }

  override def resetConnexionAttempts(login: String): Unit = database.withConnection { implicit connection =>
    SQL"UPDATE utilisateurs set nbessaisconnexion=0 where login=$login"
      .executeUpdate()
  }

  /**
   * A missing parameter falls back to "5", and a non-numeric stored value makes toInt throw
   * NumberFormatException.
   */
  override def getMaximumConnexionAttempts(): Int = database.withConnection { implicit connection =>
    SQL"select valeur from parametres where identifiant = 'maximumNumberTry'"
      .as(scalar[String].singleOpt)
      .getOrElse("5")
      .toInt
  }

  override def getAllApplicative(): Seq[User] = database.withConnection { implicit  connection =>
    SQL"select * from utilisateurs where applicatif = true".as(User.parser.*)
  }

  override def getAllUserHabilitations(login: String): Seq[UserHabilitation] = database.withConnection {
    implicit connection =>
    SQL"SELECT * FROM utilisateurs_habilitations where login=$login".as(UserHabilitation.parser.*)
  }
}
