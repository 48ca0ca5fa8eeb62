/*
 * Maps each /user path and HTTP method to a UserController action. Sign-in, check and the
 * applicative lookup are GETs, and every call that changes state is a POST. A request that matches
 * no case falls outside the partial function, so this router does not handle it.
 */
package router

import javax.inject.Inject

import controllers.UserController
import play.api.routing.Router.Routes
import play.api.routing.SimpleRouter
import play.api.routing.sird._

/**
 * The service's routes; application.conf names this class as play.http.router.
 */
class UserRouter @Inject()(controller: UserController) extends SimpleRouter {
  override def routes: Routes = {
    case GET(p"/user/login") => controller.login
    case GET(p"/user/check") => controller.check
    case GET(p"/user/applicative") => controller.checkIsApplicative
    case POST(p"/user/logout") => controller.logout
    case POST(p"/user/reset") => controller.reset
    case POST(p"/user/reset/email") => controller.resetByEmail
    case POST(p"/user/reset/code") => controller.verifyResetCode
    case POST(p"/user/init") => controller.initPassword
    case POST(p"/user/password") => controller.updatePassword
    case POST(p"/user/password/mobile") => controller.updatePasswordMobile
  }
}
