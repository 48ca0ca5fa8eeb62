/*
 * Maps a contact record between three forms: the case class, a JSON object, and a database row.
 * The JSON writer and reader use the same sixteen keys in the same order. The row parser reads
 * differently named columns positionally into the same sixteen fields. Both the writer and the
 * reader depend on the case class field order, because they go through unapply and apply.
 */
package model

import play.api.libs.json._
import play.api.libs.functional.syntax._
import anorm.{RowParser, SqlParser, ~}

/**
 * Only id and name are required; every other field is optional and defaults to None, so a Contact
 * can be built from just those two.
 */
case class Contact
(
  id: Int,
  name: String,
  address: Option[String],
  postalBox: Option[String] = None,
  cityCode: Option[String] = None,
  phoneTel: Option[String] = None,
  fax: Option[String] = None,
  bankCode: Option[String] = None,
  desktopTel: Option[String] = None,
  mobile: Option[String] = None,
  email: Option[String] = None,
  socialReason: Option[String] = None,
  title: Option[String] = None,
  phoneTelSecond: Option[String] = None,
  comment: Option[String] = None,
  cedexCode: Option[Double] = None)

object Contact {

  /**
   * writeNullable leaves the key out when a field is None instead of writing null. Fields bind by
   * position through unapply, so reordering the case class requires reordering this chain.
   */
  implicit val writeContact: OWrites[Contact] = (
    (JsPath \ "id").write[Int] and
      (JsPath \ "name").write[String] and
      (JsPath \ "address").writeNullable[String] and
      (JsPath \ "postalBox").writeNullable[String] and
      (JsPath \ "cityCode").writeNullable[String] and
      (JsPath \ "phoneTel").writeNullable[String] and
      (JsPath \ "fax").writeNullable[String] and
      (JsPath \ "bankCode").writeNullable[String] and
      (JsPath \ "desktopTel").writeNullable[String] and
      (JsPath \ "mobile").writeNullable[String] and
      (JsPath \ "email").writeNullable[String] and
      (JsPath \ "socialReason").writeNullable[String] and
      (JsPath \ "title").writeNullable[String] and
      (JsPath \ "phoneTelSecond").writeNullable[String] and
      (JsPath \ "comment").writeNullable[String] and
      (JsPath \ "cedexCode").writeNullable[Double])(unlift(Contact.unapply))

  /**
   * Option columns turn SQL NULL into None. The non-optional codecontact and nom columns make row
   * parsing fail if they are NULL or absent.
   */
  implicit val parser: RowParser[Contact] = {
    SqlParser.get[Int]("codecontact") ~
      SqlParser.get[String]("nom") ~
      SqlParser.get[Option[String]]("adresse") ~
      SqlParser.get[Option[String]]("codepostal") ~
      SqlParser.get[Option[String]]("codecommune") ~
      SqlParser.get[Option[String]]("telephone") ~
      SqlParser.get[Option[String]]("fax") ~
      SqlParser.get[Option[String]]("comptebancaire") ~
      SqlParser.get[Option[String]]("telbureau") ~
      SqlParser.get[Option[String]]("telportable") ~
      SqlParser.get[Option[String]]("email") ~
      SqlParser.get[Option[String]]("raisonsocial") ~
      SqlParser.get[Option[String]]("titre") ~
      SqlParser.get[Option[String]]("telephone2") ~
      SqlParser.get[Option[String]]("commentaire") ~
      SqlParser.get[Option[Double]]("codecedex")
  } map {
    // The ~ chain binds by position, not by column name, so the sixteenth value goes to cedexCode.
    case id ~ name ~ address ~ postalBox ~ cityCode ~ phoneTel ~
      fax ~ bankCode ~ desktopTel ~ mobile ~ email ~ socialReason ~
      title ~ phoneTelSecond ~ comment ~ cedexCode =>
      Contact(id, name, address, postalBox, cityCode, phoneTel, fax, bankCode, desktopTel, mobile, email, socialReason, title, phoneTelSecond, comment, cedexCode)
  }

  /**
   * Reads only the id key and is not implicit, so it never competes with contactRead during
   * implicit resolution.
   */
  val idRead: Reads[Int] = ((JsPath \ "id").read[Int])

  /**
   * readNullable yields None for a missing or null key, but a missing id or name gives a JsError;
   * a string cedexCode such as "75" also fails.
   */
  implicit val contactRead: Reads[Contact] = (
    (JsPath \ "id").read[Int] and
      (JsPath \ "name").read[String] and
      (JsPath \ "address").readNullable[String] and
      (JsPath \ "postalBox").readNullable[String] and
      (JsPath \ "cityCode").readNullable[String] and
      (JsPath \ "phoneTel").readNullable[String] and
      (JsPath \ "fax").readNullable[String] and
      (JsPath \ "bankCode").readNullable[String] and
      (JsPath \ "desktopTel").readNullable[String] and
      (JsPath \ "mobile").readNullable[String] and
      (JsPath \ "email").readNullable[String] and
      (JsPath \ "socialReason").readNullable[String] and
      (JsPath \ "title").readNullable[String] and
      (JsPath \ "phoneTelSecond").readNullable[String] and
      (JsPath \ "comment").readNullable[String] and
      (JsPath \ "cedexCode").readNullable[Double])(Contact.apply _)
}
