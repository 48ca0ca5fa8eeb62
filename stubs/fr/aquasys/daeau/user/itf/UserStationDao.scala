// Stand-in for the station-rights DAO of the larger application, which is not rebuilt here:
// the call is only written to the log.
package fr.aquasys.daeau.user.itf

import com.google.inject.ImplementedBy
import play.api.Logger

@ImplementedBy(classOf[LoggingUserStationDao])
trait UserStationDao {
  def updateContributorsAndNetworkshabilitations(login: String, stationType: String, isAdmin: String): Unit
}

class LoggingUserStationDao extends UserStationDao {
  override def updateContributorsAndNetworkshabilitations(login: String, stationType: String, isAdmin: String): Unit =
    Logger("stations").info(s"updateContributorsAndNetworkshabilitations login=$login stationType=$stationType isAdmin=$isAdmin")
}
