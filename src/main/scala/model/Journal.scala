/*
 * Models a journal entry tied to an execution, with a JSON format, an Anorm row parser over
 * columns id, execution_id, nullable commentaire and execution_timestamp, and a reader accepting
 * one journal or many.
 */
package model

import ai.x.play.json.Jsonx
import anorm.{RowParser, ~}
import anorm.SqlParser.get
import org.joda.time.DateTime
import play.api.libs.json._

import scala.util.Try

case class Journal(
  id: Int,
  execution_id: Int,
  commentaire: Option[String],
  execution_timestamp: DateTime
)

object Journal {
  implicit val format: Format[Journal] = Jsonx.formatCaseClass[Journal]

  implicit val parser: RowParser[Journal] = {
      get[Int]("id") ~
      get[Int]("execution_id") ~
      get[Option[String]]("commentaire") ~
      get[DateTime]("execution_timestamp")
  } map {
    case id ~ execution_id ~ commentaire ~ execution_timestamp =>
      Journal(id, execution_id, commentaire, execution_timestamp)
  }

  // Accepts either a JSON array of journals or a single journal object
  implicit val read : Reads[Seq[Journal]] = new Reads[Seq[Journal]] {
    override def reads(json: JsValue): JsResult[Seq[Journal]] = {
      // If the value is not an array, as throws, and Try turns that into None so the single-object
      // branch runs.
      Try(json.as[JsArray]).toOption match {
        case Some(array) =>
          val jsonValues = array.value.map(_.validate[Journal](Journal.format).asOpt)
          // One invalid element rejects the whole array with an empty error; an empty array
          // succeeds as an empty sequence.
          if (jsonValues.forall(_.isDefined))
            JsSuccess(jsonValues.flatten)
          else JsError.apply(Seq())
        case None => json.validate[Journal](Journal.format).asOpt match {
          case Some(result) => JsSuccess(Seq(result))
          // A non-array value that is not a valid journal is rejected like an invalid array.
          case None => JsError.apply(Seq())
        }
      }
    }
  }
}
