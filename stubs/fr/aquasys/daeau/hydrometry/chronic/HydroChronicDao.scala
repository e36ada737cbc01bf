// Replaces the fr.aquasys library: the measures of hydrometric stations, table hydrometry_measures.
package fr.aquasys.daeau.hydrometry.chronic

import anorm._
import anorm.JodaParameterMetaData._
import fr.aquasys.daeau.station.domain.MeasuresParams
import fr.aquasys.utils.MeasuresSql
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

case class HydroChronicMeasure(date: DateTime, value: Option[Double])

class HydroChronicDao @Inject()(implicit db: Database) {
  private val parser = (SqlParser.get[DateTime](1) ~ SqlParser.get[Option[Double]](2)).map { case d ~ v => HydroChronicMeasure(d, v) }

  def getMeasures(params: MeasuresParams): Seq[HydroChronicMeasure] = db.withConnection { implicit c =>
    MeasuresSql.between("hydrometry_measures", "idstation", "date", Seq("value"), params).as(parser.*)
  }

  /** The last measure at or before maxDate of each station and type. */
  def getLastMeasures(stationIds: Seq[Int], typeIds: Seq[Int], maxDate: Option[DateTime] = None): Seq[HydroChronicMeasure] =
    db.withConnection { implicit c =>
      SQL"""SELECT DISTINCT ON (idstation, typeid) date, value FROM hydrometry_measures
            WHERE idstation IN ($stationIds) AND typeid IN ($typeIds) AND date <= ${MeasuresSql.end(maxDate)}
            ORDER BY idstation, typeid, date DESC""".as(parser.*)
    }

  def getLastMeasureDate(stationId: Int, typeId: Int): Option[DateTime] =
    getLastMeasures(Seq(stationId), Seq(typeId)).headOption.map(_.date)

  /** The last measure between minDate and maxDate whose value lies between minValue and maxValue. */
  def getLastMeasure(stationId: Int, typeId: Int, minDate: Option[DateTime], minValue: Option[Double], maxValue: Option[Double],
                     maxDate: Option[DateTime]): Option[HydroChronicMeasure] =
    getMeasures(MeasuresParams(stationId = stationId, dataType = typeId, startDate = minDate, endDate = maxDate))
      .filter(m => m.value.exists(v => minValue.forall(v >= _) && maxValue.forall(v <= _))).lastOption
}
