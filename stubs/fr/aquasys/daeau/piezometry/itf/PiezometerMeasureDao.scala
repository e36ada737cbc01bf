// Replaces the fr.aquasys library: the measures of piezometers, table piezometry_measures (depth and NGF level).
package fr.aquasys.daeau.piezometry.itf

import anorm._
import anorm.JodaParameterMetaData._
import fr.aquasys.daeau.station.domain.MeasuresParams
import fr.aquasys.utils.MeasuresSql
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

case class PiezometerMeasure(date: DateTime, value: Option[Double], NGF: Option[Double])

class PiezometerMeasureDao @Inject()(implicit db: Database) {
  private val parser = (SqlParser.get[DateTime](1) ~ SqlParser.get[Option[Double]](2) ~ SqlParser.get[Option[Double]](3))
    .map { case d ~ v ~ n => PiezometerMeasure(d, v, n) }

  def getMeasures(params: MeasuresParams): Seq[PiezometerMeasure] = db.withConnection { implicit c =>
    MeasuresSql.between("piezometry_measures", "idstation", "date", Seq("value", "ngf"), params).as(parser.*)
  }

  /** The last measure at or before maxDate of each station. */
  def getLastMeasures(stationIds: Seq[Int], typeId: Int, maxDate: Option[DateTime] = None): Seq[PiezometerMeasure] =
    db.withConnection { implicit c =>
      SQL"""SELECT DISTINCT ON (idstation) date, value, ngf FROM piezometry_measures
            WHERE idstation IN ($stationIds) AND typeid = $typeId AND date <= ${MeasuresSql.end(maxDate)}
            ORDER BY idstation, date DESC""".as(parser.*)
    }
}
