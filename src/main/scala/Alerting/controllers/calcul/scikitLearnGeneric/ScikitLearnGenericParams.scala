/*
 * Describes the JSON parameters of a scikit-learn model: optional coordinates, the stations with
 * their type name and data type ids, and seven optional confidence-band flags. The formats are
 * built by Jsonx for each case class.
 */
package Alerting.controllers.calcul.scikitLearnGeneric

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import play.api.libs.json._

/**
 * One station given to the model, with its id, type name and the data type ids to read.
 */
case class ScikitLearnStation(id: Int, typeName: String, dataTypes: Seq[Int])

object ScikitLearnStation {
  implicit val format: Format[ScikitLearnStation] = Jsonx.formatCaseClass[ScikitLearnStation]
}

/**
 * Every band flag is an Option, so a missing flag reads as None.
 */
case class ScikitLearnGenericParams(
                                     coords: Option[Seq[Double]],
                                     stations: Seq[ScikitLearnStation],
                                     area99: Option[Boolean],
                                     area95: Option[Boolean],
                                     area90: Option[Boolean],
                                     area80: Option[Boolean],
                                     area70: Option[Boolean],
                                     area60: Option[Boolean],
                                     area50: Option[Boolean]
                                   )

object ScikitLearnGenericParams {
  /**
   * coords holds X then Y. The area flags ask for the confidence bands of the forecast.
   */
  implicit val format: Format[ScikitLearnGenericParams] = Jsonx.formatCaseClass[ScikitLearnGenericParams]
}
