/*
 * Carries a Hydratec calculation's settings (hydro and pluvio station lists, a mode, and the RFU
 * station's number, code and type id) with a Play JSON format.
 */
package Alerting.controllers.calcul.hydratec

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import play.api.libs.json._

case class HydratecParams(
                           stationHydro: Seq[Seq[String]],
                           stationsPluvio: Seq[Seq[String]],
                           mode: String,
                           stationForRFU: Int,
                           stationCodeForRFU: String,
                           typeIdForRFU: Int
                         )

object HydratecParams {
  /**
   * Jsonx derives the format from the case class fields, using field names as JSON keys.
   */
  implicit val format: Format[HydratecParams] = Jsonx.formatCaseClass[HydratecParams]
}
