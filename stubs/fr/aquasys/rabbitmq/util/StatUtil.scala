// Stand-in for the statistics sender of the larger application: the statistic is written to the log.
package fr.aquasys.rabbitmq.util

import play.api.Logger

class StatUtil {
  def createStat(login: String, eventType: String, module: String, value: String, application: Option[String]): Unit =
    Logger("statistics").info(s"stat login=$login event=$eventType module=$module value=$value application=${application.getOrElse("")}")
}
