/*
 * Handles user sign-in and password recovery over HTTP. login checks Basic credentials and issues
 * an HS256-signed token, which it stores for the user; check, checkIsApplicative and logout later
 * read the Bearer token's login claim. reset, resetByEmail and initPassword store either a short
 * numeric code (MOBILE module) or a UUID through resetPassword and mail a filled-in template
 * through the mail topic. verifyResetCode, updatePassword and updatePasswordMobile then consume
 * that stored value. login, verifyResetCode and updatePasswordMobile share a failed-attempt
 * counter in userDao, checked against getMaximumConnexionAttempts, so a lockout reached in one
 * flow also blocks the others.
 */
package controllers

import java.io.File
import java.security.SecureRandom
import java.util.UUID

import dao.rpc.ContactDaoRPC
import fr.aquasys.rabbitmq.api.application.constants.{StatisticEventTypeConstants, StatisticModuleConstants}

import javax.inject.Inject
import dao.{InstallParameterDao, UserDao}
import domain.{EmailInput, LoginAndResetCodeInput, LoginInput, PasswordInput, PasswordInputMobile}
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.user.itf.UserStationDao
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.api.constant.MailRouting
import fr.aquasys.rabbitmq.util.{LogUtil, StatUtil}
import io.swagger.annotations.{Api, ApiOperation, ApiResponse, ApiResponses}
import model.User
import org.joda.time.DateTime
import org.joda.time.format.{DateTimeFormat, DateTimeFormatter}
import pdi.jwt.{JwtAlgorithm, Jwt, JwtOptions}
import play.api.libs.json.{JsError, Json}
import play.api.mvc.{Action, Controller}

import scala.concurrent.Future
import scala.concurrent.ExecutionContext.Implicits.global
import scala.io.Source

@Api(value = "/user")
class UserController @Inject() (userDao: UserDao,
                                userStationDao: UserStationDao,
                                installParameterDao: InstallParameterDao,
                                contactDaoRPC: ContactDaoRPC,
                                sieauParametersDao: SieauParametersDao,
                                statUtil: StatUtil,
                                logUtil: LogUtil) extends Controller with Producer {
  /**
   * JWT header passed to every Jwt.encode call; its algorithm matches the HS256 used for signing
   * and for every later decode and validation.
   */
  private val header = "{\"alg\":\"HS256\",\"typ\":\"JWT\"}"
  private val secret = "<JWT_SECRET>"
  /**
   * Format of the "connection" timestamp written into each token payload at login.
   */
  private val dateFormatter: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")
  /**
   * Day-only pattern; endDateIsLater uses it to drop the time of day before comparing.
   */
  private val dateSimpleFormatter: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd")
  /**
   * Name of the environment variable that may point to a directory whose MAIL subfolder overrides
   * the bundled mail templates.
   */
  val modelDirectory = "MODELS_DIRECTORY"

  /**
   * Compares calendar days only: both dates are printed as yyyy-MM-dd and parsed back to midnight.
   * For example, an end date of today 08:00 checked at 18:00 gives two equal midnights, so isEqual
   * returns true and the account stays valid through its last day.
   */
  def endDateIsLater(endDate: DateTime): Boolean = {
    val endDateFormatString = dateSimpleFormatter.print(endDate)
    val nowFormatString = dateSimpleFormatter.print(DateTime.now())
    val endDateFormatted = DateTime.parse(endDateFormatString)
    val nowDateFormatted = DateTime.parse(nowFormatString)
    endDateFormatted.isEqual(nowDateFormatted) || endDateFormatted.isAfter(nowDateFormatted)
  }

  /**
   * A role flag counts as absent when it is None, empty or "0"; any other string, such as "1",
   * counts as present. userHaveApplicativeUsers is true when one of the user's habilitations names
   * an applicative user's login, compared without case. For WEB, a non-applicative user without
   * such a habilitation passes, and a user with one passes only if at least one of the four flags
   * is present. Any other module admits only non-applicative users. isApplicative must be defined,
   * because .get is called on it.
   */
  def isAuthorized(module: String, user: User): Boolean = {
    val userNoAdmin = !user.isAdmin.isDefined || user.isAdmin.get.isEmpty || user.isAdmin.get.equals("0")
    val userNoMetadata = !user.metadata.isDefined || user.metadata.get.isEmpty || user.metadata.get.equals("0")
    val userNoLabo = !user.labo.isDefined || user.labo.get.isEmpty || user.labo.get.equals("0")
    val userNoConsultant = !user.consultant.isDefined || user.consultant.get.isEmpty || user.consultant.get.equals("0")
    val userHabilitations = userDao.getAllUserHabilitations(user.login)
    val userHaveApplicativeUsers = userDao.getAllApplicative().filter(applicativeUser => userHabilitations.exists(_.habilitation.toLowerCase.equals(applicativeUser.login.toLowerCase))).length > 0

    if (module.equals("WEB"))
      !user.isApplicative.get && !userHaveApplicativeUsers || userHaveApplicativeUsers && (!userNoAdmin || !userNoMetadata || !userNoLabo || !userNoConsultant)
    else
      !user.isApplicative.get
  }

  @ApiOperation(nickname = "login",
                value = "Check if user exist with login and password",
                response = classOf[User],
                httpMethod = "GET")
  @ApiResponses(value = Array(
    new ApiResponse(code = 200, message = "The user is found"),
    new ApiResponse(code = 403, message = "The user is not found in database"),
    new ApiResponse(code = 401, message = "No Authorization header found")))
  /**
   * Expects "Authorization: Basic base64(login:password)" and an optional Module header that
   * defaults to WEB. The checks run in this order: user exists and isAuthorized, attempts below
   * the maximum, end date absent or not yet passed, then the password through userDao.auth.
   * Success returns the token as a JSON string; lockout returns 429; everything else returns 401.
   */
  def login = Action.async { request =>
    Future {
      request.headers.get("Authorization") match {
        case Some(auth) =>
          if (auth.split(" ")(0).equals("Basic")) {
            // The split limit of 2 keeps colons inside the password, so "bob:a:b" gives login
            // "bob" and password "a:b".
            val userAuth = new String(java.util.Base64.getDecoder.decode(auth.split(" ")(1))).split(":", 2)
            val login = userAuth(0)
            val password = userAuth(1)
            val module = request.headers.get("Module").getOrElse("WEB")
            userDao.find(login) match {
              case Some(user) if isAuthorized(module, user) =>
                val maxAttempts = userDao.getMaximumConnexionAttempts()
                // With a maximum of 5, stored counts 0 to 4 may try a password; a count of 5
                // answers 429 without checking credentials.
                if (user.connexionAttempts.getOrElse(0) < maxAttempts) {
                  if (user.endDate.isEmpty || endDateIsLater(user.endDate.get)) {
                    userDao.auth(login, password) match {
                    case Some(user) =>
                      logUtil.info("User : " + user.login + " is logged")
                      // exp is twelve hours ahead in epoch milliseconds. license lists the modules
                      // of install parameters whose nbLicence is non-zero.
                      val payload = Json.obj(
                        "exp" -> new DateTime().plusHours(12).getMillis,
                        "login" -> user.login,
                        "connection" -> dateFormatter.print(new DateTime()),
                        "license" -> Json.toJson(installParameterDao.find().filter(installParameter => installParameter.nbLicence != 0).map(_.module))
                      )
                      val token = Jwt.encode(header, payload.toString(), secret, JwtAlgorithm.HS256)
                      // Stores the token against the login; check compares a presented token with
                      // the value returned by getToken.
                      userDao.update(token, user.login)

                      statUtil.createStat(user.login, StatisticEventTypeConstants.LOGIN, module, module, Some(StatisticModuleConstants.SIEAU))
                      // Clears the failed-attempt counter only when it is non-zero, so a
                      // successful login restores the full allowance.
                      if (user.connexionAttempts.getOrElse(0) > 0) {
                        userDao.resetConnexionAttempts(login)
                      }
                      // Clears any pending reset value with the same resetPassword(login, None)
                      // call that the password-update actions use after consuming a code or token.
                      if (user.resetPassword.isDefined) {
                        userDao.resetPassword(login, None)
                      }

                      // Passes the admin flag, defaulting to "0", when refreshing the user's PIEZO
                      // station habilitations.
                      userStationDao.updateContributorsAndNetworkshabilitations(user.login, "PIEZO", user.isAdmin.getOrElse("0"))

                      Ok(Json.toJson(token))
                    case _ =>
                      logUtil.info("Unauthorized access for : " + login)
                      userDao.incrementConnexionAttempt(login)
                      // The count was read before the increment. With a maximum of 5 and a
                      // previous count of 4, this fifth failure answers 429 to signal the lockout
                      // that now applies; earlier failures answer 401.
                      if (user.connexionAttempts.getOrElse(0) == maxAttempts - 1)
                        TooManyRequests
                      else
                        Unauthorized
                    }
                  } else {
                    logUtil.info("Unauthorized access for : " + login)
                    Unauthorized
                  }
                } else {
                  logUtil.info("Too many access requests for user " + login)
                  TooManyRequests
                }
              // Reached when the user exists but isAuthorized rejected it for this module.
              case Some(user) => logUtil.info("Unauthorized access for applicative user : " + login)
                Unauthorized
              case None => logUtil.info("Unauthorized access for : " + login)
                Unauthorized
            }
          } else {
            logUtil.info("Unauthorized access for : " + auth.split(" ")(0))
            Unauthorized
          }
        case None => logUtil.info("Unauthorized access")
          Unauthorized
      }
    }
  }

   // Reads "token: Bearer <jwt>". The claim stays empty when the prefix differs, when the
   // signature or expiry fails Jwt.isValid, or when decoding fails. 200 requires a non-empty claim
   // whose stored token equals the presented one, so a validly signed token is still refused once
   // another value has been stored for that login. A missing header gives 400.
   def check = Action { request =>
     request.headers.get("token") match {
       case Some(token) =>
         val tokenSplit = token.split(" ")
         val claim: String = if ("Bearer".equals(tokenSplit.head) && Jwt.isValid(tokenSplit(1), secret, Seq(JwtAlgorithm.HS256))) {
           Jwt.decode(tokenSplit(1), secret, Seq(JwtAlgorithm.HS256)).map(payload => {
             (Json.parse(payload) \ ("login")).as[String]
           }).getOrElse("")
         } else {
           ""
         }
         if (!claim.isEmpty && userDao.getToken(claim).equals(tokenSplit(1)))
           Ok
         else {
           logUtil.error("Unauthorized access for : " + claim)
           Unauthorized
         }
       case None => BadRequest
     }
   }

  @ApiOperation(nickname = "login",
    value = "Check if is applicative user",
    response = classOf[User],
    httpMethod = "GET")
  @ApiResponses(value = Array(
    new ApiResponse(code = 200, message = "Is applicative user"),
    new ApiResponse(code = 403, message = "Isn't applicative user"),
    new ApiResponse(code = 401, message = "No Authorization header found")))
  /**
   * Extracts the login claim the same way as check, but does not compare it with the stored token.
   * An applicative user gets 200 with the login as a JSON string, any other known user gets 403,
   * and an unknown or empty claim gets 401.
   */
  def checkIsApplicative = Action.async { request =>
    Future {
      request.headers.get("token") match {
        case Some(token) =>
          val tokenSplit = token.split(" ")
          val claim: String = if ("Bearer".equals(tokenSplit.head) && Jwt.isValid(tokenSplit(1), secret, Seq(JwtAlgorithm.HS256))) {
            Jwt.decode(tokenSplit(1), secret, Seq(JwtAlgorithm.HS256)).map(payload => {
              (Json.parse(payload) \ ("login")).as[String]
            }).getOrElse("")
          } else {
            ""
          }
          userDao.findLower(claim) match {
            case Some(user) if (user.isApplicative.get) => Ok(Json.toJson(claim))
            case Some(user) =>
              Forbidden
            case None => logUtil.info("User doesn't exist : " + claim)
              Unauthorized
          }
        case None => logUtil.info("Unauthorized access")
          Unauthorized
      }
    }
  }

  /**
   * Expects "Authorization: Bearer <jwt>". A token that verifies is removed through
   * userDao.logout, which answers 200 and records a LOGOUT statistic when it reports 1 row, or 400
   * when it reports 0.
   */
  def logout = Action.async { request =>
    Future {
      request.headers.get("Authorization") match {
        case Some(auth) =>
          if (auth.split(" ")(0).equals("Bearer")) {
            val token = auth.split(" ")(1)
            // The middle token segment is base64-decoded here without verification; only the
            // failure branch below reads it.
            val payload = new String(java.util.Base64.getDecoder.decode(token.split("\\.")(1)))
            Jwt.decode(token, secret, Seq(JwtAlgorithm.HS256)) match {
              case scala.util.Success(v) =>
                val username = (Json.parse(v) \ ("login")).as[String]
                userDao.logout(token) match {
                case 0 => logUtil.error("Bad request for user : " + username)
                  BadRequest
                case 1 => logUtil.info(username + " is logout")
                  val module = request.headers.get("Module").getOrElse("WEB")
                  statUtil.createStat(username, StatisticEventTypeConstants.LOGOUT, module, module, Some(StatisticModuleConstants.SIEAU))
                  Ok
                }
              case scala.util.Failure(f) =>
                // Decoding fails both for bad signatures and for expired tokens. Revalidating with
                // expiration ignored separates the two: a correctly signed token issued 13 hours
                // ago passes here, and the login taken from its payload is logged out; any other
                // failure gives 401.
                if (Jwt.isValid(token, secret, Seq(JwtAlgorithm.HS256), JwtOptions(expiration = false))) {
                  userDao.logoutByLogin((Json.parse(payload) \ ("login")).as[String])
                  Ok
                } else Unauthorized
            }
          } else {
            logUtil.error("Unauthorized access for : " + auth.split(" ")(0))
            Unauthorized
          }
        case None => logUtil.error("Unauthorized access")
          Unauthorized
      }
    }
  }

  /**
   * Finds the user by login, then its contact code, then that contact's email; a missing link at
   * any step answers 404. The module from the input chooses the code or link flow in
   * sendMailAndResetPassword.
   */
  def reset = Action.async(parse.json) { implicit request =>
    Future {
      request.body.validate[LoginInput].fold(
        valid = { loginInput: LoginInput =>
          userDao.find(loginInput.login).map { user =>
            user.contactCode match {
              case Some(contactCode) =>
                val codeToInt = contactCode.toInt
                contactDaoRPC.getContact(codeToInt).email match {
                  case Some(email) =>
                    sendMailAndResetPassword(loginInput.login, email, loginInput.module)
                  case None =>
                    NotFound
                }
              case None => NotFound
            }}.getOrElse { NotFound }
        },
        invalid = { errors =>
          logUtil.info("Error to parse email input :\n" + JsError.toJson(errors).toString())
          BadRequest
        })
    }
  }

  /**
   * Joins the lines with no separator, so line breaks in the template are dropped. finally closes
   * the file even when reading throws.
   */
  private def readTemplate(resource: java.net.URI): String = {
    val template = Source.fromFile(resource)
    try template.getLines.mkString("") finally template.close()
  }

  /**
   * Both branches store a fresh reset value, fill a template, publish the mail as JSON on
   * MailRouting.MAIL_SEND and then clear the attempt counter; both return 200. The subject is
   * prefixed with "[name] " when the applicationName parameter has a value.
   */
  private def sendMailAndResetPassword(login: String, email: String, module: Option[String]) = {
    val applicationName = sieauParametersDao.get("applicationName", "SIEAU").flatMap(_.value)
    val mailTitle = applicationName match {
      case Some(name) =>  "[" + name + "] Mot de passe oublié ?"
      case None => "Mot de passe oublié ?"
    }

    if (module.isDefined && module.get == "MOBILE") {
      // nextDouble lies in [0, 1), so the product truncates to 0 to 99999 and take(4) keeps its
      // leading digits. 0.734519 gives 73451 and then "7345"; 0.00042 gives 42, so the code is
      // "42" with only two digits.
      val code = (new SecureRandom().nextDouble() * 100000).toInt.toString.take(4)
      userDao.resetPassword(login, Some(code))

      val defaultResource: java.net.URI = getClass.getResource("/reset-password-with-code.html").toURI
      // The template file under <dir>/MAIL is used only when the variable is set and the file
      // exists; otherwise the classpath copy is used.
      val resource: java.net.URI = sys.env.get(modelDirectory) match {
        case Some(directory) =>
          val path: String = directory + File.separator + "MAIL" + File.separator + "reset-password-with-code.html"
          val file: File = new File(path)
          if (file.exists) {
            file.toURI
          } else defaultResource
        case None => defaultResource
      }

      val message = readTemplate(resource).
        replace("{login}", login).replace("{code}", code)

      val body = Json.obj(
        "message" -> message,
        "subject" -> mailTitle,
        "from" -> scala.util.Properties.envOrElse("MAIL_FROM", "contact@mailer.example"),
        "to" -> email,
        "isHtml" -> true
      )

      sendTopic(MailRouting.MAIL_SEND, body.toString())
      // Clearing the counter gives verifyResetCode and updatePasswordMobile, which check the same
      // counter, the full number of tries for the new code.
      userDao.resetConnexionAttempts(login)

      Ok
    } else {
      val uuid = UUID.randomUUID().toString
      userDao.resetPassword(login, Some(uuid))

      val defaultResource: java.net.URI = getClass.getResource("/reset-password.html").toURI
      val resource: java.net.URI = sys.env.get(modelDirectory) match {
        case Some(directory) =>
          val path: String = directory + File.separator + "MAIL" + File.separator + "reset-password.html"
          val file: File = new File(path)
          if (file.exists) {
            file.toURI
          } else defaultResource
        case None => defaultResource
      }

      // The Observatoire module gets the "/reset/" path and OBSERVATOIRE_URL, falling back to the
      // default. Other modules get "/#/reset?token=" and the default URL, which is
      // SECOND_APPLICATION_URL, then APPLICATION_URL, then empty.
      val isObservatory = module.getOrElse("WEB").equals("Observatoire")
      val path = if(isObservatory) "/reset/" else"/#/reset?token="
      val defaultUrl = scala.util.Properties.envOrElse("SECOND_APPLICATION_URL", scala.util.Properties.envOrElse("APPLICATION_URL", ""))
      val url = if(isObservatory) scala.util.Properties.envOrElse("OBSERVATOIRE_URL", defaultUrl) else defaultUrl

      // String.replace substitutes every literal occurrence of each placeholder; a placeholder
      // missing from the template is left out of the message without error.
      val message = readTemplate(resource).
        replace("{url}", url ).replace("{login}", login).replace("{path}", path) .replace("{token}", uuid)

      val body = Json.obj(
        "message" -> message,
        "subject" -> mailTitle,
        "from" -> scala.util.Properties.envOrElse("MAIL_FROM", "contact@mailer.example"),
        "to" -> email,
        "isHtml" -> true
      )

      sendTopic(MailRouting.MAIL_SEND, body.toString())
      userDao.resetConnexionAttempts(login)

      Ok
    }
  }

  /**
   * getLoginByEmail reports failures as sentinel strings: "ErrorNotFound" answers 404 and
   * "ErrorMultiple", when several accounts share the email, answers 413. Any other value is
   * treated as a login.
   */
  def resetByEmail = Action.async(parse.json) { implicit request =>
    Future {
      request.body.validate[EmailInput].fold(
        valid = { emailInput: EmailInput =>
          val login = userDao.getLoginByEmail(emailInput.email)

          login match {
            case "ErrorNotFound" => NotFound
            case "ErrorMultiple" => EntityTooLarge
            case _ => sendMailAndResetPassword(login, emailInput.email, emailInput.module)
          }
        },
        invalid = { errors =>
          logUtil.info("Error to parse email input :\n" + JsError.toJson(errors).toString())
          BadRequest
        })
    }
  }

  /**
   * Checks a mobile reset code under the same lockout rule as login. On success it neither clears
   * the code nor resets the counter, so the code remains usable by updatePasswordMobile.
   */
  def verifyResetCode = Action.async(parse.json) { implicit request =>
    Future {
      request.body.validate[LoginAndResetCodeInput].fold(
        valid = { loginAndResetCodeInput: LoginAndResetCodeInput =>
          val maxAttempts = userDao.getMaximumConnexionAttempts()
          userDao.find(loginAndResetCodeInput.login) match {
            case Some(user)  =>
              if (user.connexionAttempts.getOrElse(0) < maxAttempts) {
                userDao.findByLoginAndReset(loginAndResetCodeInput.login, loginAndResetCodeInput.resetCode) match {
                  case Some(user) => Ok
                  case None => userDao.incrementConnexionAttempt(loginAndResetCodeInput.login)

                    // Here user is the one found by login, because the inner match case is None.
                    // As in login, the count is read before the increment, so the failure that
                    // reaches the maximum answers 429 and earlier ones answer 404.
                    if (user.connexionAttempts.getOrElse(0) == maxAttempts - 1)
                      TooManyRequests
                    else
                      NotFound
                }
              }
              else
                TooManyRequests

            case None => NotFound
          }
        },
        invalid = { errors =>
          logUtil.info("Error to parse login input :\n" + JsError.toJson(errors).toString())
          BadRequest
        })
    }
  }

  /**
   * Sends a first-password link only when no reset value is pending; an existing one answers 409,
   * so an earlier link is never overwritten. Unlike sendMailAndResetPassword, it leaves the
   * attempt counter unchanged and also fills {name} from the contact.
   */
  def initPassword = Action.async(parse.json) { implicit request =>
    Future {
      request.body.validate[LoginInput].fold(
        valid = { loginInput: LoginInput =>
          userDao.find(loginInput.login).map { user =>
            user.contactCode match {
              case Some(contactCode) => {
                val codeToInt = contactCode.toInt
                val contact = contactDaoRPC.getContact(codeToInt)
                contact.email match {
                  case Some(email) =>
                    user.resetPassword match {
                      case Some(reset) => Conflict
                      case None =>
                        val applicationName = sieauParametersDao.get("applicationName", "SIEAU").flatMap(_.value)
                        val mailTitle = applicationName match {
                          case Some(name) =>  "[" + name + "] Initialiser votre mot de passe"
                          case None => "Initialiser votre mot de passe"
                        }

                        val uuid = UUID.randomUUID().toString
                        userDao.resetPassword(loginInput.login, Some(uuid))

                        val defaultResource: java.net.URI = getClass.getResource("/init-password.html").toURI
                        val resource: java.net.URI = sys.env.get(modelDirectory) match {
                          case Some(directory) =>
                            val path: String = directory + File.separator + "MAIL" + File.separator + "init-password.html"
                            val file: File = new File(path)
                            if (file.exists) {
                              file.toURI
                            } else defaultResource
                          case None => defaultResource
                        }

                        val message = readTemplate(resource).
                          replace("{url}", scala.util.Properties.envOrElse("SECOND_APPLICATION_URL", scala.util.Properties.envOrElse("APPLICATION_URL", ""))).
                          replace("{token}", uuid).replace("{login}", loginInput.login).replace("{name}", contact.name)

                        val body = Json.obj(
                          "message" -> message,
                          "subject" -> mailTitle,
                          "from" -> scala.util.Properties.envOrElse("MAIL_FROM", "contact@mailer.example"),
                          "to" -> email,
                          "isHtml" -> true
                        )

                        sendTopic(MailRouting.MAIL_SEND, body.toString())
                        Ok
                    }
                  case None => NotFound
                }
              }
              case None => NotFound
            }
          }.getOrElse {
            NotFound
          }
        },
        invalid = { errors =>
          logUtil.info("Error to parse email input :\n" + JsError.toJson(errors).toString())
          BadRequest
        })
    }
  }

  def updatePassword = Action.async(parse.json) { implicit request =>
    Future {
      request.body.validate[PasswordInput].fold(
        valid = { passwordInput: PasswordInput =>
          // A token matches only while it is stored. Setting the password and then clearing the
          // reset value makes each token usable once; an unknown token gives 400. This path does
          // not use the attempt counter.
          userDao.findByReset(passwordInput.token).map { user =>
            userDao.updatePassword(user.login, passwordInput.password)
            userDao.resetPassword(user.login, None)
            Ok
          }.getOrElse(BadRequest)
        },
        invalid = { errors =>
          logUtil.info("Error to parse password input :\n" + JsError.toJson(errors).toString())
          BadRequest
        })
    }
  }

  /**
   * A locked account (counter at or above the maximum) answers 429 before the code is checked. A
   * wrong code increments the counter and answers 400, never 429, and an unknown login answers
   * 400. Success sets the password and clears the code but leaves the counter as it is.
   */
  def updatePasswordMobile = Action.async(parse.json) { implicit request =>
    Future {
      request.body.validate[PasswordInputMobile].fold(
        valid = { passwordInput: PasswordInputMobile =>
          val maxAttempts = userDao.getMaximumConnexionAttempts()
          userDao.find(passwordInput.login) match {
            case Some(existingUser) if existingUser.connexionAttempts.getOrElse(0) < maxAttempts =>
              userDao.findByLoginAndReset(passwordInput.login, passwordInput.resetCode) match {
                case Some(user) =>
                  userDao.updatePassword(user.login, passwordInput.password)
                  userDao.resetPassword(user.login, None)
                  Ok
                case None =>
                  userDao.incrementConnexionAttempt(passwordInput.login)
                  BadRequest
              }
            case Some(_) => TooManyRequests
            case None => BadRequest
          }
        },
        invalid = { errors =>
          logUtil.info("Error to parse password input :\n" + JsError.toJson(errors).toString())
          BadRequest
        })
    }
  }
}
