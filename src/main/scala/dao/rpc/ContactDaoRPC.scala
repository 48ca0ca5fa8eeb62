package dao.rpc

import javax.inject.Inject

import anorm._
import model.Contact
import play.api.db.Database

/**
 * Reads one contact from the contacts table; single throws when no contact has that code.
 */
class ContactDaoRPC @Inject()(database: Database) {

  def getContact(code: Int): Contact = database.withConnection { implicit c =>
    SQL"select * from contacts where codecontact = $code".as(Contact.parser.single)
  }
}
