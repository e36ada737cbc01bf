/*
 * Play JSON readers that pull the top-level user, id and code fields from a JSON object.
 */
package util

import play.api.libs.json._
import play.api.libs.functional.syntax._

object CommonReadUtil {

  val userReads: Reads[String] = (JsPath \ "user").read[String]
  val idReads: Reads[Int] = (JsPath \ "id").read[Int]
  val codeReads: Reads[String] = (JsPath \ "code").read[String]
}
