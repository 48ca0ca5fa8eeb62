/*
 * Reads a JSON body of login, reset code and new password; all three are required.
 */
package domain

import play.api.libs.json.{Json, Reads}

case class PasswordInputMobile(login: String, resetCode: String, password: String)

object PasswordInputMobile {
  implicit val reads: Reads[PasswordInputMobile] = Json.reads[PasswordInputMobile]
}
