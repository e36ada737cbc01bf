// Replaces the fr.aquasys library: the reads of station measures between two dates.
package fr.aquasys.utils

import anorm.{Row, SQL, SimpleSql}
import anorm.JodaParameterMetaData._
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.hydrometry.chronic.{HydroChronicDao, HydroChronicMeasure}
import fr.aquasys.daeau.piezometry.itf.{PiezometerMeasure, PiezometerMeasureDao}
import fr.aquasys.daeau.pluviometry.itf.PluvioChronicDao
import fr.aquasys.daeau.pluviometry.model.chronic.PluvioChronicMeasure
import fr.aquasys.daeau.station.domain.MeasuresParams
import org.joda.time.DateTime

object MeasuresSql {
  /** The date given, or one after every measure. */
  def end(date: Option[DateTime]): DateTime = date.getOrElse(new DateTime(9999, 1, 1, 0, 0))

  /**
   * The measures of params' station and type between its dates included, in date order: raw with "BRUTE", one a day
   * with "SUM" or "MAX" (the day's sum or max of each value column).
   */
  def between(table: String, station: String, date: String, values: Seq[String], params: MeasuresParams): SimpleSql[Row] = {
    val aggregate = params.groupFunc.collect { case "SUM" => "sum"; case "MAX" => "max" }
    SQL(s"SELECT ${aggregate.fold(date)(_ => s"date_trunc('day', $date)")}, " +
      values.map(v => aggregate.fold(v)(f => s"$f($v)")).mkString(", ") +
      s" FROM $table WHERE $station = {station} AND typeid = {typeId} AND $date BETWEEN {start} AND {end}" +
      aggregate.fold("")(_ => " GROUP BY 1") + " ORDER BY 1")
      .on("station" -> params.stationId, "typeId" -> params.dataType, "start" -> params.startDate.getOrElse(new DateTime(0L)),
        "end" -> end(params.endDate))
  }
}

object HydrometryUtils {
  def getHydroMeasures(params: MeasuresParams)(implicit dao: HydroChronicDao): Seq[HydroChronicMeasure] = dao.getMeasures(params)

  def getHydroMeasures(params: MeasuresParams, dao: HydroChronicDao, parametersDao: SieauParametersDao): Seq[HydroChronicMeasure] =
    dao.getMeasures(params)
}

object PiezometryUtils {
  def getPiezoMeasures(params: MeasuresParams, dao: PiezometerMeasureDao, parametersDao: SieauParametersDao): Seq[PiezometerMeasure] =
    dao.getMeasures(params)
}

object PluviometryUtils {
  def getPluvioMeasures(params: MeasuresParams)(implicit dao: PluvioChronicDao): Seq[PluvioChronicMeasure] = dao.getMeasures(params)
}
