// Replaces the fr.aquasys library: the learnings of the AI models, table iaeau_learnings.
package fr.aquasys.daeau.iaeau.iaeauLearning

import anorm._
import anorm.JodaParameterMetaData._
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

case class IAEauLearning(idStation: Int, stationTypeCode: Option[String], typeModel: Option[String], apprentissageId: String,
                         date: DateTime, comment: Option[String], login: Option[String], status: Int, score: Option[Double],
                         idModel: Int)

class IAEauLearningDao @Inject()(implicit db: Database) {
  def createLearning(l: IAEauLearning): Int = db.withConnection { implicit c =>
    SQL"""INSERT INTO iaeau_learnings VALUES (${l.idStation}, ${l.stationTypeCode}, ${l.typeModel}, ${l.apprentissageId},
          ${l.date}, ${l.comment}, ${l.login}, ${l.status}, ${l.score}, ${l.idModel})""".executeUpdate()
  }

  def deleteLearning(stationTypeCode: String, idStation: Int, idModel: Int): Int = db.withConnection { implicit c =>
    SQL"""DELETE FROM iaeau_learnings WHERE stationtypecode = $stationTypeCode AND idstation = $idStation
          AND idmodel = $idModel""".executeUpdate()
  }

  /** The newest learning of the model. */
  def getLearning(stationTypeCode: String, idStation: Int, idModel: Int): Option[IAEauLearning] = db.withConnection { implicit c =>
    SQL"""SELECT * FROM iaeau_learnings WHERE stationtypecode = $stationTypeCode AND idstation = $idStation
          AND idmodel = $idModel ORDER BY date DESC LIMIT 1""".as(Macro.namedParser[IAEauLearning].singleOpt)
  }
}
