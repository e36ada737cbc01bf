// Replaces the fr.aquasys library: job states and the measures handed to the import service.
package fr.aquasys.daeau.job.model

import org.joda.time.DateTime

object JobState extends Enumeration {
  val INFO, ERROR, SUCCESS = Value
}

case class GenericData(dateMes: DateTime, dateProd: DateTime, value: Option[Double], typeId: Int)

case class ImportOptions(importMode: Option[String] = None)
