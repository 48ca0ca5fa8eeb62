/*
 * Reads a JSON body of a login and its reset code.
 */
package domain

import play.api.libs.json.{Json, Reads}

case class LoginAndResetCodeInput(login: String, resetCode: String)

object LoginAndResetCodeInput {
  implicit val reads: Reads[LoginAndResetCodeInput] = Json.reads[LoginAndResetCodeInput]
}
