/*
 * Maps install-parameter rows from SQL through Anorm into a case class, and converts that class to
 * and from JSON with Jsonx-derived formats.
 */
package model

import org.joda.time.DateTime
import anorm.{RowParser, SqlParser, ~}
import play.api.libs.json.{Format, Reads}

case class InstallParameter(module:String,nbLicence:Int,dte_maj:Option[DateTime]=None,dte_deb:Option[DateTime]=None,dte_fin:Option[DateTime]=None)

object InstallParameter {
  import ai.x.play.json.Jsonx
  /**
   * The "licences" column fills nbLicence, and the dates are read as Option, so a NULL date column
   * becomes None.
   */
  implicit val parser:RowParser[InstallParameter] = (
    SqlParser.get[String]("module") ~
      SqlParser.get[Int]("licences") ~
      SqlParser.get[Option[DateTime]]("dte_maj") ~
      SqlParser.get[Option[DateTime]]("dte_deb") ~
      SqlParser.get[Option[DateTime]]("dte_fin")
    ).map {
    case module ~ nbLicence ~ dte_maj ~ dte_deb ~ dte_fin => InstallParameter(module, nbLicence, dte_maj, dte_deb, dte_fin)
  }

  /**
   * Decodes a JSON array element by element with the derived format; if any element fails, the
   * whole read fails.
   */
  implicit val reads: Reads[Seq[InstallParameter]] = Reads.seq(Jsonx.formatCaseClass[InstallParameter])
  implicit val read: Reads[InstallParameter] = Jsonx.formatCaseClass[InstallParameter]
  implicit val writes: Format[InstallParameter] = Jsonx.formatCaseClass[InstallParameter]
}
