package util

import javax.inject.Inject

import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json._
import play.api.libs.ws.WSClient

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt
import scala.util.{Failure, Success, Try}

class Aqua6boUtil @Inject()(implicit logUtil: LogUtil, ws: WSClient) {

  /**
   * Read once when the instance is built. If the variable is unset, every URL starts with the text
   * "null".
   */
  val AQUA6BO_URL: String = System.getenv("AQUA6BO_URL")

  /**
    * Get Http params in string format from a map
    *
    * @param params list of http params into map
    * @return a formatted string of http params
    */
  def getParams(params: Map[String, String]): String =
    if (params.isEmpty) ""
    else "?" + params.map(o => o._1 + "=" + o._2).mkString("&")

  /**
    * Get data from Aqua6bo
    * Returns option of resulting Json
    */
  def getData(endPoint: String, params: Map[String, String] = Map()): Option[JsValue] = {
    val applicationToken = System.getenv("APPLICATION_TOKEN")
    val url = AQUA6BO_URL + "/data/" + endPoint + getParams(params)
    // The request timeout and the Await both stop at 20 seconds. Any failure, including a body
    // that is not JSON, is logged and becomes None.
    Try(Await.result(ws.url(url).withHeaders("Authorization" -> applicationToken).withRequestTimeout(20.seconds).get(), 20.seconds).json) match {
      case Success(data) => Some(data)
      case Failure(e) =>
        logUtil.error("Fail to get data from Aqua6bo on " + url + " :\n" + e.getMessage)
        None
    }
  }
}
