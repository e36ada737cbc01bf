// Stand-in of the import service reached by RPC, which can't be had here: it imports the measures itself into
// chroniques_pluvio.
package fr.aquasys.rpc

import anorm._
import anorm.JodaParameterMetaData._
import fr.aquasys.daeau.job.model.{GenericData, ImportOptions}
import javax.inject.Inject
import play.api.db.Database

class ImportRPC @Inject()(implicit db: Database) {
  /** With importMode DATA_REPLACE_DATA, a measure of the same station, type and date is replaced. */
  def importMeasures(stationId: Int, stationCode: String, stationType: String, jobExecutionId: Long, logCode: String,
                     measures: Seq[GenericData], options: Option[ImportOptions]): Int = db.withTransaction { implicit c =>
    measures.map { m =>
      if (options.flatMap(_.importMode).contains("DATA_REPLACE_DATA"))
        SQL"""DELETE FROM chroniques_pluvio WHERE codepluviometre = $stationId AND typeid = ${m.typeId}
              AND datemesure = ${m.dateMes}""".executeUpdate()
      SQL"""INSERT INTO chroniques_pluvio (codepluviometre, typeid, datemesure, valeurmesure)
            VALUES ($stationId, ${m.typeId}, ${m.dateMes}, ${m.value})""".executeUpdate()
    }.sum
  }
}
