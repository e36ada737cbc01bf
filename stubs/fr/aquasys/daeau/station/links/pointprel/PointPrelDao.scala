// Replaces the fr.aquasys library: the measure points of a station, table points_prel.
package fr.aquasys.daeau.station.links.pointprel

import anorm._
import javax.inject.Inject
import play.api.db.Database

case class PointPrel(typeId: Int, typePoint: Int, point: Int)

class PointPrelDao @Inject()(implicit db: Database) {
  def getPoints(stationType: String, stationId: Int): Seq[PointPrel] = db.withConnection { implicit c =>
    SQL"SELECT typeid, typepoint, point FROM points_prel WHERE stationtype = $stationType AND idstation = $stationId"
      .as(Macro.namedParser[PointPrel].*)
  }
}
