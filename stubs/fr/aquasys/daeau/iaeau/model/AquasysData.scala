// Replaces the fr.aquasys library: the data exchanged with the AI chain service.
package fr.aquasys.daeau.iaeau.model

import org.joda.time.DateTime
import play.api.libs.json._
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._

case class IAVal(value: Option[Double] = None, text: Option[String] = None) {
  def this(value: Double) = this(Some(value))
  def this(text: String) = this(None, Some(text))
}

object IAVal {
  def apply(value: Double): IAVal = new IAVal(value)
  def apply(text: String): IAVal = new IAVal(text)
  implicit val format: Format[IAVal] = Json.format[IAVal]
}

case class AquasysDataColumn(id: Int, name: String, dataType: String)

object AquasysDataColumn {
  implicit val format: Format[AquasysDataColumn] = Json.format[AquasysDataColumn]
}

/** bytes: a file's content in base64; parameters: the JSON text of a chain's parameters. */
case class AquasysData(id: Int, nbRows: Option[Int] = None, columns: Seq[AquasysDataColumn] = Seq(), name: Option[String] = None,
                       bytes: Option[String] = None, data: Seq[Seq[IAVal]] = Seq(), learningId: Option[String] = None,
                       stationCode: Option[String] = None, description: Option[String] = None,
                       parameters: Option[String] = None, login: Option[String] = None)

object AquasysData {
  implicit val format: Format[AquasysData] = Json.using[Json.WithDefaultValues].format[AquasysData]
}

case class SieauWantedAquasysData(nodeId: Int, dataId: Int, learning: Option[Boolean] = None)

object SieauWantedAquasysData {
  implicit val format: Format[SieauWantedAquasysData] = Json.format[SieauWantedAquasysData]
}

case class ChainParameter(nodeId: Int, name: String, value: String, date: DateTime, login: String)

object ChainParameter {
  implicit val format: Format[ChainParameter] = Json.format[ChainParameter]
}
