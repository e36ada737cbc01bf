// Replaces the fr.aquasys library: a predicted measure, as stored in pred_measures.
package fr.aquasys.daeau.iaeau.model

import org.joda.time.DateTime

case class PredMeasure(idStation: Int, typeId: Int, serie: DateTime, date: DateTime, value: Option[Double], source: String,
                       scenario: Option[String] = None, min: Option[Double] = None, max: Option[Double] = None,
                       gap: Option[Double] = None, creationDate: DateTime = new DateTime, updateDate: DateTime = new DateTime,
                       updateLogin: String = "", doubtMin: Option[Double] = None, doubtMax: Option[Double] = None,
                       horizon: Int = 0, horizonMode: String = "days", contextLaw: Int = 0, diff: Int = 0,
                       serieName: Option[String] = None, jobExecutionId: Option[Long] = None, logCode: String = "")
