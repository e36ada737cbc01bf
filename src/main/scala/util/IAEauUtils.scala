/*
 * Looks up AquasysData entries by id or by a name fragment, either throwing or returning an Option
 * when none match; shifts a model's predicted measures onto the station's latest real measure,
 * read through the implicit piezometry or hydrometry DAO; and counts a model's horizon between two
 * dates in the unit the model names.
 */
package util

import fr.aquasys.daeau.hydrometry.chronic.HydroChronicDao
import fr.aquasys.daeau.iaeau.model.{AquasysData, IAEauModel, PredMeasure}
import fr.aquasys.daeau.piezometry.itf.PiezometerMeasureDao
import fr.aquasys.utils.StationTypeUtil._
import org.joda.time.{DateTime, Days, Hours, Months, Weeks}

import scala.util.Try

object IAEauUtils {
  /**
   * A missing id makes get fail, and the resulting None is rethrown as an exception naming the id.
   */
  def getAquasysData(data: Seq[AquasysData], id: Int): AquasysData = {
    Try(data.find(d => d.id == id).get).toOption match {
      case Some(d) => d
      case _ => throw new Exception("Aquasys data not found with id : " + id)
    }
  }

  /**
   * Matches the first entry whose optional name contains the text, so "2019" matches
   * "data_2019.csv"; entries without a name never match.
   */
  def getAquasysData(data: Seq[AquasysData], file: String): AquasysData = {
    Try(data.find(d => d.name.exists(_.contains(file)))).toOption.flatten match {
      case Some(d) => d
      case _ => throw new Exception("Aquasys data not found with name : " + file)
    }
  }

  def getAquasysDataOption(data: Seq[AquasysData], id: Int): Option[AquasysData] = {
    Try(data.find(d => d.id == id).get).toOption match {
      case Some(d) => Some(d)
      case _ => None
    }
  }

  def getAquasysDataOption(data: Seq[AquasysData], file: String): Option[AquasysData] = {
    Try(data.find(d => d.name.exists(_.contains(file))).get).toOption match {
      case Some(d) => Some(d)
      case _ => None
    }
  }

  // Shifts the predicted measures so that the first one joins the last real measure of the station
  def applyHackOnCalculatedMeasures(measures: Seq[PredMeasure], model: IAEauModel)
                                   (implicit PiezometerMeasureDao: PiezometerMeasureDao,
                                    HydroChronicDao: HydroChronicDao): Seq[PredMeasure] =
    // No measures, or an earliest measure without a value, yield an empty sequence rather than the
    // input.
    measures.sortBy(_.date.getMillis).headOption.filter(_.value.isDefined).map(first => {
      (StationType(model.stationType) match {
        case PIEZOMETRY =>
          PiezometerMeasureDao.getLastMeasures(Seq(first.idStation), first.typeId, Some(first.date)).headOption
            .map(m => (m.date, if(model.typeId == -1) m.NGF.get else m.value.get))
        case HYDROMETRY =>
          HydroChronicDao.getLastMeasures(Seq(model.idStation), Seq(model.typeId), Some(first.date)).headOption
            .map(m => (m.date, m.value.get))
      }) match {
        case None => measures
        case Some((lastDate, lastValue)) =>
          // Example: an earliest prediction of 12.5 and a last real value of 12.0 give a gap of
          // 0.5, so every value and doubt bound drops by 0.5 and every date takes the real
          // measure's time of day.
          val gap = first.value.get - lastValue
          measures.map(m => m.copy(
            date = m.date.withTime(lastDate.toLocalTime),
            value = m.value.map(_ - gap),
            doubtMin = m.doubtMin.map(_ - gap),
            doubtMax = m.doubtMax.map(_ - gap),
            gap = m.value.map(_ => gap)
          ))

      }
    }).getOrElse(Seq())

  /**
   * Days, weeks and months compare local dates and ignore the time, while hours use full
   * timestamps, so Monday 10:00 to the next Monday 09:00 gives 7 days but 167 hours.
   */
  def getHorizon(model: IAEauModel, start:DateTime, end:DateTime ): Int = {
    model.horizonMode.get match {
      case "months" => Months.monthsBetween(start.toLocalDate, end.toLocalDate).getMonths
      case "days" => Days.daysBetween(start.toLocalDate, end.toLocalDate).getDays
      case "hours" => Hours.hoursBetween(start, end).getHours
      case "weeks" => Weeks.weeksBetween(start.toLocalDate, end.toLocalDate).getWeeks
    }
  }
}
