/*
 * Reads a JSON body of an email and an optional module.
 */
package domain

import play.api.libs.json.{Json, Reads}

case class EmailInput(email: String, module: Option[String])

object EmailInput {
  implicit val reads: Reads[EmailInput] = Json.reads[EmailInput]
}
