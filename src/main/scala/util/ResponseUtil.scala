/*
 * Logs the given message as an error and returns a JSON string holding only the matching status
 * code: 400, 404 or 403.
 */
package util

import javax.inject.{Inject, Singleton}

import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json.Json

@Singleton
class ResponseUtil @Inject()(implicit logUtil: LogUtil) {

  def badRequest(message: String): String = {
    logUtil.error(message)
    Json.obj("error" -> 400).toString()
  }

  def notFound(message: String): String = {
    logUtil.error(message)
    Json.obj("error" -> 404).toString()
  }

  def notAuthorized(message: String): String = {
    logUtil.error(message)
    Json.obj("error" -> 403).toString()
  }
}
