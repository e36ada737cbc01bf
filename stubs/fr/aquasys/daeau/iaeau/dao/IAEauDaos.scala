// Replaces the fr.aquasys library: the AI models (iaeau_models), their predicted measures (pred_measures) and the
// generic measures (generic_measures).
package fr.aquasys.daeau.iaeau.dao

import anorm._
import anorm.JodaParameterMetaData._
import fr.aquasys.daeau.iaeau.model.{GenericMeasure, IAEauModel, PredMeasure}
import fr.aquasys.utils.MeasuresSql
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

class IAEauModelDao @Inject()(implicit db: Database) {
  def get(idModel: Int): Option[IAEauModel] = db.withConnection { implicit c =>
    SQL"SELECT * FROM iaeau_models WHERE idmodel = $idModel".as(Macro.namedParser[IAEauModel].singleOpt)
  }

  def update(idStation: Int, stationType: String, m: IAEauModel, login: String): Int = db.withConnection { implicit c =>
    SQL"""UPDATE iaeau_models SET typemodel = ${m.typeModel}, name = ${m.name}, params = ${m.params}, typeid = ${m.typeId},
          horizon = ${m.horizon}, horizonmode = ${m.horizonMode}, version = ${m.version}, updatelogin = $login
          WHERE idmodel = ${m.idModel} AND idstation = $idStation AND stationtype = $stationType""".executeUpdate()
  }
}

class PredMeasuresDao @Inject()(implicit db: Database) {
  /** Stores the measures in place of the model's earlier ones of the same series, and returns their count. */
  def setMeasures(idStation: Int, idModel: Option[Int], modelName: Option[String], stationType: String,
                  measures: Seq[PredMeasure], learningMode: Option[Boolean] = None): Int = db.withTransaction { implicit c =>
    measures.map(m => (m.typeId, m.serie)).distinct.foreach { case (typeId, serie) =>
      SQL"""DELETE FROM pred_measures WHERE idstation = $idStation AND idmodel IS NOT DISTINCT FROM CAST($idModel AS int)
            AND stationtype = $stationType AND typeid = $typeId AND serie = $serie""".executeUpdate()
    }
    measures.map(m => SQL"""INSERT INTO pred_measures VALUES ($idStation, $idModel, $modelName, $stationType, ${m.typeId},
          ${m.serie}, ${m.date}, ${m.value}, ${m.min}, ${m.max}, ${m.gap}, ${m.doubtMin}, ${m.doubtMax}, ${m.scenario},
          ${m.serieName}, ${m.horizon}, ${m.horizonMode}, ${m.diff}, $learningMode)""".executeUpdate()).sum
  }

  /** The measures of the newest series at or before simulationDate, of the scenario when one is given. */
  def getMeasures(idStation: Int, typeId: Int, stationType: String, simulationDate: Option[DateTime] = None,
                  scenario: Option[String] = None): Seq[PredMeasure] = db.withConnection { implicit c =>
    val parser = Macro.parser[(Int, Int, DateTime, DateTime, Option[Double], Option[String], Option[String], Option[String])](
      "idstation", "typeid", "serie", "date", "value", "modelname", "scenario", "seriename")
    val measures = SQL"""SELECT * FROM pred_measures WHERE idstation = $idStation AND typeid = $typeId
          AND stationtype = $stationType AND serie <= ${MeasuresSql.end(simulationDate)} ORDER BY date"""
      .as(parser.*).filter(m => scenario.forall(m._7.contains))
    val lastSerie = measures.map(_._3.getMillis).maxOption
    measures.filter(m => lastSerie.contains(m._3.getMillis))
      .map(m => PredMeasure(m._1, m._2, m._3, m._4, m._5, m._6.getOrElse(""), m._7, serieName = m._8))
  }
}

class GenericMeasuresDao @Inject()(implicit db: Database) {
  /** Stores the measures under the object and measure type in place of the earlier ones, and returns their count. */
  def setMeasures(objectType: String, code: Int, measureType: Int, measures: Seq[GenericMeasure]): Int = db.withTransaction { implicit c =>
    SQL"DELETE FROM generic_measures WHERE objecttype = $objectType AND code = $code AND measuretype = $measureType".executeUpdate()
    measures.map(m => SQL"""INSERT INTO generic_measures VALUES ($objectType, $code, $measureType, ${m.value}, ${m.value2},
          ${m.value3}, ${m.text})""".executeUpdate()).sum
  }
}
