// Stand-in for the habilitation model of the larger application: a row of utilisateurs_habilitations.
package fr.aquasys.daeau.user.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

case class UserHabilitation(login: String, habilitation: String)

object UserHabilitation {
  implicit val parser: RowParser[UserHabilitation] = get[String]("login") ~ get[String]("habilitation") map {
    case login ~ habilitation => UserHabilitation(login, habilitation)
  }
}
