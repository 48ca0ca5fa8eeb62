/*
 * Reads a JSON body of a login and an optional module.
 */
package domain

import play.api.libs.json.{Json, Reads}

case class LoginInput(login: String, module: Option[String])

object LoginInput {
  implicit val reads: Reads[LoginInput] = Json.reads[LoginInput]
}
