// Stand-in for the statistics constants of the larger application: only those that UserController reads.
package fr.aquasys.rabbitmq.api.application.constants

object StatisticEventTypeConstants {
  val LOGIN = "LOGIN"
  val LOGOUT = "LOGOUT"
}

object StatisticModuleConstants {
  val SIEAU = "SIEAU"
}
