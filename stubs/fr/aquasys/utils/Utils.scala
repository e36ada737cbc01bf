// Replaces the fr.aquasys library: station types, settings, dates and rounding.
package fr.aquasys.utils

import fr.aquasys.daeau.administration.model.SieauParameters
import org.joda.time.DateTime

object StationTypeUtil {
  val PIEZOMETRY = "piezometry"
  val HYDROMETRY = "hydrometry"
  val PLUVIOMETRY = "pluviometry"

  /** The station type of a model's stationType or of a station's typeName, such as "Piezometry". */
  def StationType(name: String): String = name.trim.toLowerCase

  /** The code stored with the learnings. */
  def StationTypeCode(stationType: String): String =
    Map(PIEZOMETRY -> "PIEZO", HYDROMETRY -> "HYDRO", PLUVIOMETRY -> "PLUVIO")(StationType(stationType))
}

object SettingUtil {
  def getSIEauSetting(parameters: Seq[SieauParameters], name: String): Option[String] =
    parameters.find(_.parameter == name).flatMap(_.value)

  def getSIEauSettingInt(parameters: Seq[SieauParameters], name: String): Option[Int] =
    getSIEauSetting(parameters, name).flatMap(_.trim.toIntOption)

  def getSIEauSettingDouble(parameters: Seq[SieauParameters], name: String): Option[Double] =
    getSIEauSetting(parameters, name).flatMap(_.trim.toDoubleOption)
}

object DateUtil {
  def getDate(date: DateTime): String = date.toString("dd/MM/yyyy HH:mm:ss")

  def getDate(date: Option[DateTime]): String = date.fold("-")(getDate)

  /** A timestamp literal for PostgreSQL, quotes included. */
  def getPostgreDate(date: DateTime): String = date.toString("''yyyy-MM-dd HH:mm:ss''")
}

object MathUtil {
  def roundAt(n: Int)(value: Double): Double = BigDecimal(value).setScale(n, BigDecimal.RoundingMode.HALF_UP).toDouble
}
