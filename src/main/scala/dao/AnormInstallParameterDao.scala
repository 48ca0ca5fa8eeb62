/*
 * Reads and rewrites the parametres_install table through the injected Play Database, using one
 * connection per call. find parses every row with InstallParameter.parser, and insert replaces
 * each given module's row, setting dte_maj to the database's now().
 */
package dao

import javax.inject.Inject

import model.InstallParameter
import play.api.db.Database

class AnormInstallParameterDao @Inject()(database: Database) extends InstallParameterDao {

  import anorm._

  override def find(): Seq[InstallParameter] = {
    database.withConnection { implicit c =>
      SQL("SELECT * FROM parametres_install").as(InstallParameter.parser.*)
    }
  }

  override def insert(listLicence:  Seq[InstallParameter]): Unit ={
    database.withConnection { implicit c =>
      listLicence.map { lic =>
        // Deleting first leaves one row per module, so if the list repeats a module, its later
        // entry wins.
        SQL"""
           delete from parametres_install  where module=  ${lic.module}    """.executeUpdate()
        SQL"""
           insert into parametres_install (module, licences, dte_maj, dte_deb, dte_fin)
           values ( ${lic.module}, ${lic.nbLicence}, now(), ${lic.dte_deb.map{_.toDate}}, ${lic.dte_fin.map{_.toDate}} )
        """.executeUpdate()
      }
    }
  }

}
