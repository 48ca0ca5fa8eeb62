// Stand-in for the parameters DAO of the larger application: reads a parameter from the project's
// own parametres table (identifiant, valeur). The module is not a column of that table.
package fr.aquasys.daeau.administration.itf

import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

case class SieauParameter(parameter: String, value: Option[String])

@ImplementedBy(classOf[AnormSieauParametersDao])
trait SieauParametersDao {
  def get(parameter: String, module: String): Option[SieauParameter]
}

class AnormSieauParametersDao @Inject()(database: Database) extends SieauParametersDao {
  override def get(parameter: String, module: String): Option[SieauParameter] = database.withConnection { implicit c =>
    SQL"select valeur from parametres where identifiant = $parameter"
      .as(SqlParser.scalar[Option[String]].singleOpt).map(SieauParameter(parameter, _))
  }
}
