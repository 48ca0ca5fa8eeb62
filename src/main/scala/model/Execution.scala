package model

import anorm.SqlParser.get
import org.joda.time.DateTime
import anorm._

case class Execution(id: Int, duration: Option[Int], commentaires: Option[String], execution_timestamp: DateTime, login: String, token: String, codestatut: Int)

object Execution {

  /**
   * Column names must match the query's result labels. Only commentaires and duration (NULL while
   * the execution runs) may be NULL; a NULL in any other column fails the parse.
   */
  implicit val parser: RowParser[Execution] = {
    get[Int]("id") ~
      get[Option[Int]]("duration") ~
      get[Option[String]]("commentaires") ~
      get[DateTime]("execution_timestamp") ~
      get[String]("login") ~
      get[String]("token") ~
      get[Int]("codestatut") map {
      case id ~ duration ~ commentaires ~ executionTimestamp ~ login ~ token ~ codestatut =>
        Execution(id, duration, commentaires, executionTimestamp, login, token, codestatut)
    }
  }
}
