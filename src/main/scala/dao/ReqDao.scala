/*
 * Declares data access for stored request strings and for executions, which are created from a
 * login and token, updated with a status code and optional comment, and read back with their
 * journal entries.
 */
package dao

import com.google.inject.ImplementedBy
import model.{Execution, ExecutionWithJournal, Journal}
import org.joda.time.DateTime

/**
 * Guice's default binding, used when no module overrides it.
 */
@ImplementedBy(classOf[AnormReqDao])
trait ReqDao {
  def insertOrUpdate(req: String): Int

  def select(request: String): Seq[String]

  def selectPlay(): String

  def createExecution(login: String, token: String): Int

  def updateExecution(id: Int, commentaire: Option[String], codestatut: Int): Int

  def addInJournal(executionId: Int, commentaire: String): Int

  def getJournal(executionId: Int): Seq[Journal]

  def getLastExecution(): Seq[Execution]

  def getExecutionById(executionId: Int): Option[ExecutionWithJournal]

  /**
   * All three filters are optional, and the Seq is wrapped in an Option, so an implementation can
   * return None apart from an empty Seq.
   */
  def getExecutionByFilter(dteDeb: Option[DateTime], dteFin: Option[DateTime], user: Option[String]): Option[Seq[ExecutionWithJournal]]
}
