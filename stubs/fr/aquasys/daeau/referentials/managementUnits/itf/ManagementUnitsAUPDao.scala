// Replaces the fr.aquasys library: the allowed volumes (AUP) of the management units, table management_units_aup.
package fr.aquasys.daeau.referentials.managementUnits.itf

import anorm._
import javax.inject.Inject
import play.api.db.Database

case class ManagementUnitAUP(idUg: Int, aup: Option[Double])

class ManagementUnitsAUPDao @Inject()(implicit db: Database) {
  def getManagementUnitAUP(idUg: Int): Seq[ManagementUnitAUP] = db.withConnection { implicit c =>
    SQL"SELECT idug, aup FROM management_units_aup WHERE idug = $idUg".as(Macro.namedParser[ManagementUnitAUP].*)
  }
}
