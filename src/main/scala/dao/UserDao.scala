/*
 * Declares user data access covering lookup by login, password checks, session tokens, password
 * reset values, connection-attempt counting and listing a user's habilitations.
 */
package dao

import com.google.inject.ImplementedBy
import model.User
import fr.aquasys.daeau.user.model.UserHabilitation

/**
 * Guice's default binding, used when no module overrides it.
 */
@ImplementedBy(classOf[AnormUserDao])
trait UserDao {

  def find(login: String): Option[User]

  def findLower(login: String): Option[User]

  def auth(login: String, password: String): Option[User]

  /**
   * Returns a plain String rather than an Option, so the signature gives no way to report an email
   * that matches no user.
   */
  def getLoginByEmail(email: String): String

  /**
   * Methods declared without a result type, like this one, return Unit.
   */
  def update(token: String, login: String )

  def getToken(login: String): String

  def logout(token: String): Int

  def logoutByLogin(login: String): Int

  /**
   * The reset token is an Option here, so a call may pass None, while findByReset and
   * findByLoginAndReset take a reset value as a plain String.
   */
  def resetPassword(login: String, token: Option[String])

  def findByReset(token: String): Option[User]

  def findByLoginAndReset(login: String, resetCode: String): Option[User]

  def updatePassword(login: String, password: String)

  def incrementConnexionAttempt(login: String)

  def resetConnexionAttempts(login: String)

  def getMaximumConnexionAttempts(): Int

  def getAllApplicative(): Seq[User]

  def getAllUserHabilitations(login : String): Seq[UserHabilitation]

}
