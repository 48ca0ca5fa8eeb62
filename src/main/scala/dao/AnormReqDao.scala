/*
 * Runs SQL through Play's Database with Anorm: statements passed in as text, a lookup of the
 * latest Play evolution, and bookkeeping in the admin_execution and admin_journal tables. Each
 * method borrows its own connection through withConnection. createExecution opens an execution
 * row, updateExecution later sets its duration and status, and addInJournal attaches journal lines
 * to it. The read methods pair each execution with its journal lines as ExecutionWithJournal.
 */
package dao

import javax.inject.Inject
import anorm.SqlParser._
import anorm._
import model.{Execution, ExecutionWithJournal, Journal}
import org.joda.time.DateTime
import play.api.db.Database
class AnormReqDao @Inject()(implicit database: Database)  extends ReqDao  {

  /**
   * The caller's text is used as the whole statement; the result is the affected row count.
   */
  override def insertOrUpdate(request: String): Int = database.withConnection { implicit c =>
    SQL"#$request"
      .executeUpdate()
  }

  /**
   * Reads the first column of every returned row as a String.
   */
  override def select(request: String): Seq[String] = database.withConnection { implicit c =>
    SQL"#$request"
      .as(scalar[String].*)
  }

  /**
   * Returns "id|state|last_problem" for the highest evolution id; scalar.single throws when the
   * table has no rows.
   */
  override def selectPlay(): String = database.withConnection { implicit c =>
    SQL""" select concat(id,'|', state,'|',last_problem ) from public.play_evolutions order by id desc  limit 1"""
      .as(scalar[String].single)
  }

  override def createExecution(login: String, token: String): Int = database.withConnection { implicit c =>
    // Next id is max plus one, or 1 on an empty table, e.g. ids 1 to 7 give 8; this id is what the
    // method returns.
    val id: Int = SQL""" select coalesce(max(id) +1,1) from admin_execution """
      .as(scalar[Int].single)

    // Duration and comments start null and codestatut starts at 0 until updateExecution fills
    // them.
    SQL"""  insert into admin_execution (id,execution_timestamp,duration, commentaires, login, token,codestatut)
                   values($id,now(),null,null,$login,$token, 0 )"""
      .executeUpdate()
    id
  }

  override def updateExecution(id: Int,commentaire:Option[String], codestatut:Int ): Int = database.withConnection { implicit c =>
    // Elapsed seconds since the start timestamp times 1000, rounded, e.g. a start 2.5 s earlier
    // gives 2500 ms.
    SQL"""  update admin_execution
                   set duration =  ROUND ((
                            EXTRACT ('epoch' from now() ) -
                            EXTRACT ('epoch' from execution_timestamp)
                        ) * 1000),
                   commentaires= $commentaire,
                   codestatut=$codestatut
                   where id = $id """
      .executeUpdate()
  }

  /**
   * Returns the insert's row count, not the new journal id.
   */
  override def addInJournal(executionId: Int, commentaire: String): Int  = database.withConnection { implicit c =>
    val id: Int = SQL""" select coalesce(max(id) +1,1) from admin_journal """
      .as(scalar[Int].single)

    SQL"""  insert into admin_journal (id,execution_id, commentaire,execution_timestamp )
                   values($id,$executionId,$commentaire,now() )"""
      .executeUpdate()
  }

  override def getJournal(executionId: Int): Seq[Journal] = database.withConnection { implicit c =>
    SQL""" select id,execution_id, commentaire,execution_timestamp from admin_journal where execution_id =$executionId """
      .as(model.Journal.parser.*)
  }

  override def getLastExecution(): Seq[Execution] = database.withConnection { implicit c =>
    // Yields one row, or an empty Seq when the table is empty.
    SQL""" select id,execution_timestamp,duration, commentaires,login,token,codestatut from admin_execution where id =
                 (select max(id) from admin_execution) """
      .as(model.Execution.parser.*)
  }
  override def getExecutionById(executionId: Int): Option[ExecutionWithJournal] = database.withConnection { implicit c =>
    // None when the id is absent; otherwise the journal is read through getJournal on its own
    // connection.
    val execution: Option[Execution] = SQL""" select id,execution_timestamp,duration, commentaires,login,token,codestatut from admin_execution where id =$executionId """
      .as(model.Execution.parser.singleOpt)
    if (execution.isDefined) {
      val journal = getJournal(executionId)
      Some(ExecutionWithJournal(execution.get.id,
        execution.get.duration,
        execution.get.commentaires,
        execution.get.execution_timestamp,
        execution.get.login,
        execution.get.token,
        execution.get.codestatut,
        journal))
    }
    else None
  }
  override def getExecutionByFilter(dteDeb:Option[DateTime],dteFin:Option[DateTime],user:Option[String]): Option[Seq[ExecutionWithJournal]] = database.withConnection { implicit c =>

    // Only filters that are present become named parameters, matching the placeholders added
    // below.
    val params: Seq[NamedParameter] = user.map(u => NamedParameter("user", u)).toSeq ++
      dteDeb.map(d => NamedParameter("dteDeb", d.toDate)) ++ dteFin.map(d => NamedParameter("dteFin", d.toDate))

    // With no filter at all, up to 100 rows come back in no set order.
    val req:String = if (dteDeb.isEmpty && dteFin.isEmpty && user.isEmpty ) " limit 100 "
    else {
      var req = " where "

      if (dteDeb.isDefined) req+= " execution_timestamp >= {dteDeb} "

      if (dteFin.isDefined) {
        // " and " goes in only after an earlier condition, e.g. dteFin and user give "where
        // execution_timestamp <= {dteFin} and upper(login) = upper({user})".
        if (dteDeb.isDefined) req += " and "
        req+= " execution_timestamp <= {dteFin} "

      }
      if (user.isDefined) {
        if (dteDeb.isDefined || dteFin.isDefined) req += " and "
          // the user value is bound as a query parameter
          req += " upper (login) = upper({user} )"

      }
      req + " limit 100 "
    }



    val listExecution: Seq[Execution] = SQL(s""" select id,execution_timestamp,duration, commentaires,login,token,codestatut from admin_execution $req  """)
      .on(params: _*)
      .as(model.Execution.parser.*)
    // No match gives None rather than an empty Seq; each execution found costs one extra journal
    // query.
    if (listExecution.size > 0 ){
      Some(listExecution.map(execution => {
        val journal = getJournal(execution.id)
        ExecutionWithJournal(execution.id,
          execution.duration,
          execution.commentaires,
          execution.execution_timestamp,
          execution.login,
          execution.token,
          execution.codestatut,
          journal)
      })
      )
    }
    else None
  }
}
