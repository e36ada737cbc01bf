// Stand-in of the message broker and of the agri survey service behind it, which can't be had here.
// It answers AGRI_SURVEYS_VOLUMES_YEAR_READ from the JSON file named by AGRI_SURVEYS_VOLUMES_FILE: entries
// {"idUge", "nameUge", "type", "date" (ISO), "volume"}, summed per management unit for the asked type and dates.
package fr.aquasys.rabbitmq.api

import java.nio.file.{Files, Paths}

import fr.aquasys.rabbitmq.api.constant.AgriRouting
import org.joda.time.DateTime
import play.api.libs.json._

import scala.concurrent.Future
import scala.util.Try

trait Producer {
  def sendRPC[T](routingKey: String, message: String)(implicit reads: Reads[T]): Future[T] = Future.fromTry(Try {
    if (routingKey != AgriRouting.AGRI_SURVEYS_VOLUMES_YEAR_READ) throw new Exception(s"No service answers $routingKey")
    val asked = Json.parse(message)
    val (start, end) = ((asked \ "date").as[Long], (asked \ "endDate").as[Long])
    val surveys = Json.parse(Files.readString(Paths.get(sys.env("AGRI_SURVEYS_VOLUMES_FILE")))).as[Seq[JsObject]]
      .filter(s => (s \ "type").as[String] == (asked \ "type").as[String] &&
        Some(new DateTime((s \ "date").as[String]).getMillis).exists(date => date >= start && date <= end))
    Json.toJson(surveys.groupBy(s => (s \ "idUge").as[String]).map { case (idUge, unitSurveys) =>
      Json.obj("idUge" -> idUge, "nameUge" -> (unitSurveys.head \ "nameUge").asOpt[String],
        "volume" -> unitSurveys.map(s => (s \ "volume").as[Double]).sum)
    }).as[T]
  })
}
