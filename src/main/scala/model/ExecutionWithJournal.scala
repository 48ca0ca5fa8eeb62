/*
 * Models one execution record with its journal entries and provides implicit play-json conversion
 * for single records and for JSON arrays of them.
 */
package model

import org.joda.time.DateTime
import play.api.libs.json._

case class ExecutionWithJournal(
                                 id: Int,
                                 duration: Option[Int],
                                 commentaires: Option[String],
                                 execution_timestamp: DateTime,
                                 login: String,
                                 token: String,
                                 codestatut: Int,
                                 journaux: Seq[Journal])

object ExecutionWithJournal {
  /**
   * Derives both reading and writing, so every field type, including Journal, needs its own
   * implicit format.
   */
  implicit val format = ai.x.play.json.Jsonx.formatCaseClass[ExecutionWithJournal]
  /**
   * Builds on the format above to parse a JSON array of executions.
   */
  implicit val reads = Reads.seq[ExecutionWithJournal]
}
