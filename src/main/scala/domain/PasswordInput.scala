/*
 * Reads a JSON body of a token and a new password.
 */
package domain

import play.api.libs.json.{Json, Reads}

case class PasswordInput(token: String, password: String)

object PasswordInput {
  implicit val reads: Reads[PasswordInput] = Json.reads[PasswordInput]
}
