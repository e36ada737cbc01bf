// Replaces the fr.aquasys library: the types of measure of each station type, table data_types.
package fr.aquasys.daeau.station.itf

import anorm._
import fr.aquasys.daeau.station.model.DataType
import fr.aquasys.utils.StationTypeUtil
import javax.inject.Inject
import play.api.db.Database

class DataTypeDao @Inject()(implicit db: Database) {
  def getPluvioDataTypes(): Seq[DataType] = db.withConnection { implicit c =>
    SQL"SELECT id, name FROM data_types WHERE stationtype = ${StationTypeUtil.PLUVIOMETRY} ORDER BY id".as(Macro.namedParser[DataType].*)
  }
}
