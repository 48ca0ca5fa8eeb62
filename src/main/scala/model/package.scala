import org.joda.time.DateTime
import play.api.libs.json.{Format, JodaReads, JodaWrites}

/**
 * The Joda DateTime format that the models' Jsonx.formatCaseClass need in scope: play-json keeps it
 * in play-json-joda. Dates are written as milliseconds.
 */
package object model {
  implicit val jodaDateTimeFormat: Format[DateTime] =
    Format(JodaReads.DefaultJodaDateTimeReads, JodaWrites.JodaDateTimeNumberWrites)
}
