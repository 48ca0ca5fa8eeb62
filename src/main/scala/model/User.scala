/*
 * Turns a database row into a User record with Anorm. The implicit parser reads thirteen columns
 * by their database names and builds a User from them. Because it is implicit, any Anorm query
 * that needs a RowParser[User] can use it.
 */
package model

import anorm.{RowParser, _}
import anorm.SqlParser.get
import org.joda.time.DateTime

/**
 * Only the last nine fields default to None, so a User can be built from login, password, token
 * and contactCode alone.
 */
case class User(
                 login: String,
                 password: String,
                 token: Option[String],
                 contactCode: Option[Double],
                 startDate: Option[DateTime] = None,
                 endDate: Option[DateTime] = None,
                 resetPassword: Option[String] = None,
                 connexionAttempts: Option[Int] = None,
                 isAdmin: Option[String] = None,
                 metadata: Option[String] = None,
                 labo: Option[String] = None,
                 consultant: Option[String] = None,
                 isApplicative: Option[Boolean] = None)

object User {

  implicit val parser: RowParser[User] = {
    // A null login or password makes the parse fail; a null in any of the other eleven columns
    // becomes None.
    get[String]("login") ~
    get[String]("password") ~
    get[Option[String]]("token") ~
    get[Option[Double]]("codecontact") ~
    get[Option[DateTime]]("datedebut") ~
    get[Option[DateTime]]("datefin") ~
    get[Option[String]]("resetpassword") ~
    get[Option[Int]]("nbessaisconnexion") ~
    get[Option[String]]("isadmin") ~
    get[Option[String]]("metadata") ~
    get[Option[String]]("labo") ~
    get[Option[String]]("consultant") ~
    get[Option[Boolean]]("applicatif") map {
      // The order of the pattern must match the ~ chain above. Swapping two fields of the same
      // type, such as metadata and labo, would still compile but would put values in the wrong
      // fields.
      case login ~ password ~ token ~ contactCode ~ startDate ~
      endDate ~ resetPassword ~ connexionAttempts ~ isAdmin ~
      metadata ~ labo ~ consultant ~ isApplicative=>
        User(login, password, token, contactCode, startDate, endDate, resetPassword,
        connexionAttempts, isAdmin, metadata, labo, consultant, isApplicative)
    }
  }
}
