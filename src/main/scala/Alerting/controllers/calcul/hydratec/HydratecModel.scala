/*
 * Runs the HYDRATEC chain through IAEau for one model and stores what it returns.
 * calculateHydratec reads the mode from the model's JSON parameters and exports rainfall and
 * water-height measures as text files. It also builds a parameter file with one of the
 * getParamFile methods and sends all three files Base64-encoded to IAEau. Depending on the mode,
 * decodeFile turns the returned flow and height files into forecast measures saved per station,
 * and an RFU value is read from a third output and imported. A CRUE_INI run rewrites the stored
 * model to CRUE and immediately runs again in that mode.
 */
package Alerting.controllers.calcul.hydratec

import java.util.Base64

import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.hydrometry.chronic.HydroChronicDao
import fr.aquasys.daeau.iaeau.dao.{IAEauModelDao, PredMeasuresDao}
import fr.aquasys.daeau.iaeau.model.{AquasysData, ChainParameter, IAEauModel, PredMeasure}
import fr.aquasys.daeau.iaeau.IAEauCallUtil
import fr.aquasys.daeau.job.model.{GenericData, ImportOptions, JobState}
import fr.aquasys.daeau.pluviometry.itf.PluvioChronicDao
import fr.aquasys.daeau.pluviometry.model.chronic.PluvioChronicMeasure
import fr.aquasys.daeau.station.domain.MeasuresParams
import fr.aquasys.daeau.station.itf.DataTypeDao
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.rpc.ImportRPC
import fr.aquasys.utils.{HydrometryUtils, JobLogUtil, PluviometryUtils, StationTypeUtil}
import javax.inject.{Inject, Singleton}
import org.joda.time.{DateTime, Hours}
import org.joda.time.format.DateTimeFormat
import play.api.libs.json.Json

import scala.annotation.tailrec

/**
 * Holds no mutable state; its only field is the formatter dtf, and every collaborator arrives
 * through implicit constructor injection.
 */
@Singleton
class HydratecModel @Inject() (implicit IAEauCallUtil: IAEauCallUtil, logUtil: LogUtil, JobLogUtil: JobLogUtil,
                               predMeasuresDao: PredMeasuresDao, pluvioChronicDao: PluvioChronicDao,
                               SieauParametersDao: SieauParametersDao, ImportRPC: ImportRPC, IAEauModelDao: IAEauModelDao,
                               DataTypeDao: DataTypeDao, HydroChronicDao: HydroChronicDao) {
  /**
   * Failures split by where they occur. A validation failure is logged and rethrown to the caller,
   * and a None jobExecutionId fails at get before the try. Any error inside the try is only logged
   * against the job, so the caller sees a normal return.
   */
  def calculateHydratec(model: IAEauModel, logCode: String, stationCode: String, simulationDate: DateTime,
                        jobExecutionId: Option[Long]) {
    Json.parse(model.params.getOrElse("")).validate[HydratecParams].fold(
      error => {
        jobExecutionId.foreach(je => JobLogUtil.log(je, JobState.ERROR, s"cant validate model parameters [${model.typeModel}] : ${error.toString}", logCode))
        throw new Exception(s"cant validate model parameters [${model.typeModel}] : ")
      },
      params => {

        val je = jobExecutionId.get
        try {
          JobLogUtil.log(je, JobState.INFO, "Lancement en mode " + params.mode, "")
          JobLogUtil.log(je, JobState.INFO, "Récupération des mesures...", "")
          // Rain file layout: a fixed header, then one block per station, each a quoted code line
          // followed by date;value lines, with blocks separated by two blank lines. PREPA sums
          // values from a fixed start date, and other modes take raw values over the 24 hours up
          // to simulationDate. Values of 300 or more are dropped. Each stationsPluvio entry must
          // be a two-element Seq of id and code, or the pattern match throws.
          val strFileRain = "*Mode\n1   2\n\n\n" + params.stationsPluvio.map {
            case Seq(idStation, code) =>
              s"'$code'\n" + PluviometryUtils.getPluvioMeasures(MeasuresParams(StationTypeUtil.PLUVIOMETRY, idStation.toInt, dataType = 1,
                startDate = Some(if(params.mode == "PREPA") new DateTime("2024-09-01T00:00") else simulationDate.minusDays(1)),
                endDate = Some(simulationDate), groupFunc = Some(if (params.mode == "PREPA") "SUM" else "BRUTE")))
                .filter(_.value.get < 300.0)
                .map(m => generateMeasureLine(m.date, m.value.get)).mkString("\n")
          }.mkString("\n\n\n")
          // The height file uses the same block layout, with a single leading newline instead of a
          // header. PREPA takes the maximum per group and other modes take raw values; nothing is
          // filtered here.
          val strFileHeight = "\n" + params.stationHydro.map {
            case Seq(idStation, code) =>
              s"'$code'\n" + HydrometryUtils.getHydroMeasures(MeasuresParams(stationId = idStation.toInt, dataType = 4,
                startDate = Some(if(params.mode == "PREPA") new DateTime("2024-09-01T00:00") else simulationDate.minusDays(1)),
                endDate = Some(simulationDate), groupFunc = Some(if (params.mode == "PREPA") "MAX" else "BRUTE")))
                .map(m => generateMeasureLine(m.date, m.value.get)).mkString("\n")
          }.mkString("\n\n\n")

          // These file names match the [f_plu] and [f_limni] entries written into the parameter
          // files.
          val adPlu = AquasysData(1, name = Some("A13.plu"), bytes = Some(Base64.getEncoder.encodeToString(strFileRain.getBytes("UTF-8"))))

          val adHeight = AquasysData(2, name = Some("limni.csv"), bytes = Some(Base64.getEncoder.encodeToString(strFileHeight.getBytes("UTF-8"))))
          // Each mode picks its own input id for the parameter file and its scenario name. Any
          // other mode raises a MatchError, which the catch below logs as a job error.
          val (idParameter, strParameter, scenario) = params.mode match {
            case "CRUE_INI" => (4, getParamFileIni(simulationDate), "CRUE_INI")
            case "ACTU" => (6, getParamFileActu(simulationDate), "ACTU")
            case "CRUE" => (5, getParamFileCrue(simulationDate), "CRUE")
            case "PREPA" => (3, getParamFilePrepa(simulationDate), "PREPA")
          }
          val adParam = AquasysData(idParameter, name = Some("parametrage.dat"), bytes = Some(Base64.getEncoder.encodeToString(strParameter.getBytes("UTF-8"))))

          jobExecutionId.foreach(je => JobLogUtil.log(je, JobState.INFO, "Sending files to IAEau and launching chain HYDRATEC...", ""))
          // Requests outputs 7, 8 and 9, the ids read back below, and passes the scenario as chain
          // parameter 36.
          val input = Json.obj(
            "overrideInputNodes" -> Json.toJson(Seq[Int]()),
            "outputsToTake" -> Json.toJson(Seq(7, 8, 9)),
            "inputs" -> Json.toJson(Seq(adPlu, adHeight, adParam)),
            "chainParameters" -> Json.toJson(Seq(ChainParameter(36, "SCENARIO", scenario, new DateTime(), logCode)))
          )

          val results: Seq[AquasysData] = IAEauCallUtil.callIAEau("HYDRATEC", input, s"jobexe_$je", logCode, jobExecutionId)

          // Only CRUE stores forecasts: output 7 is decoded as flow (type 5) and output 8 as
          // height (type 4). Each is grouped by station so setMeasures receives one station's
          // measures per call; groupBy never yields an empty group, so head is defined.
          if (params.mode == "CRUE") {
            val strDeb = new String(Base64.getDecoder.decode(results.find(_.id == 7).getOrElse(throw new Exception("File *deb.csv not found")).bytes.get), "UTF-8")
            val strHeight = new String(Base64.getDecoder.decode(results.find(_.id == 8).getOrElse(throw new Exception("File *lim.csv not found")).bytes.get), "UTF-8")
            val measuresDeb = decodeFile(strDeb, Nil, simulationDate, params.stationHydro, 5, jobExecutionId, logCode)
            val measuresHeight = decodeFile(strHeight, Nil, simulationDate, params.stationHydro, 4, jobExecutionId, logCode)
            measuresDeb.groupBy(_.idStation).values.foreach {
              case measures =>
                JobLogUtil.log(je, JobState.INFO, s"${measures.size} flow measures calculated. Begin integration...", measures.head.idStation.toString)
                val imported = predMeasuresDao.setMeasures(measures.head.idStation, Some(model.idModel), Some(model.name.get), model.stationType, measures)
                JobLogUtil.log(je, JobState.SUCCESS, s"$imported flow measures successfully imported.", measures.head.idStation.toString)
            }
            measuresHeight.groupBy(_.idStation).values.foreach {
              case measures =>
                JobLogUtil.log(je, JobState.INFO, s"${measures.size} height measures calculated. Begin integration...", measures.head.idStation.toString)
                val imported = predMeasuresDao.setMeasures(measures.head.idStation, Some(model.idModel), Some(model.name.get), model.stationType, measures)
                JobLogUtil.log(je, JobState.SUCCESS, s"$imported height measures successfully imported.", measures.head.idStation.toString)
            }

          }
          // Output 9 carries the RFU value: the first line containing alp_rfu is taken and its
          // last ';' field is parsed, e.g. "alp_rfu ; 42.5" gives 42.5. It is stored at
          // simulationDate on the configured pluviometry station, replacing existing data there.
          if (Seq("CRUE", "ACTU").contains(params.mode)) {
            val rfuFileStr = new String(Base64.getDecoder.decode(results.find(_.id == 9).getOrElse(throw new Exception("Aquasys data id 16 not found for RFU measure")).bytes.get), "UTF-8")
            val rfu = rfuFileStr.split('\n').find(_.contains("alp_rfu")).get.split(';').last.trim.toDouble
            val measureRFU = GenericData(dateMes = simulationDate, dateProd = simulationDate,
              value = Some(rfu), typeId = params.typeIdForRFU)
            val res = ImportRPC.importMeasures(params.stationForRFU, params.stationCodeForRFU, StationTypeUtil.PLUVIOMETRY, je, logCode, Seq(measureRFU), Some(ImportOptions(importMode = Some("DATA_REPLACE_DATA"))))
            JobLogUtil.log(je, JobState.SUCCESS, s"$res RFU measure successfully imported.", params.stationCodeForRFU)
          }
          JobLogUtil.log(je, JobState.SUCCESS, "End calculation of model", "")
          // After CRUE_INI finishes, the model is saved with mode CRUE and rerun at the same date,
          // so later runs go straight to CRUE. The new params are re-read from the stored model,
          // and the rerun's errors are caught by its own try.
          if (params.mode == "CRUE_INI") {
            val newParams = Json.parse(model.params.get).validate[HydratecParams].get.copy(mode = "CRUE")
            val newModel = model.copy(params=Some(Json.toJson(newParams).toString))
            IAEauModelDao.update(model.idStation, model.stationType, newModel, model.updateLogin.get)
            calculateHydratec(newModel, logCode, stationCode, simulationDate, jobExecutionId)

          }
        } catch {
          // Catching Throwable means errors of every kind end the run with an ERROR log entry
          // instead of propagating.
          case e: Throwable =>
            e.printStackTrace()
            logUtil.printError(e)
            JobLogUtil.log(je, JobState.ERROR, e.getMessage, "")
        }

      })

  }

  /**
   * Builds one input line: day/month/year hour:minute, a semicolon, then the Double as printed,
   * e.g. value 2.5 at 14:00 on 5 March gives "05/03/<year> 14:00;2.5".
   */
  def generateMeasureLine(date: DateTime, value: Double): String = {
    date.toString("dd/MM/YYYY HH:mm") + ";" + value
  }

  /**
   * Writes dates in the parameter-file form of space-separated year, month, day, hour and minute,
   * e.g. 9:05 on 1 February gives "<year> 02 01 09 05".
   */
  def dt(d: DateTime): String = d.toString("YYYY MM dd HH mm")

  /**
   * Replaces each value with the running total starting from current, counting a missing value as
   * 0; e.g. values 1, None, 2 with current 0 give 1, 1, 3. The Nil and :: patterns require a List
   * argument.
   */
  def cumul(data: Seq[PluvioChronicMeasure], current: Double, built: Seq[PluvioChronicMeasure]):
  Seq[PluvioChronicMeasure] = {
    data match {
      case Nil => built
      case head :: tail => cumul(tail, current + head.value.getOrElse(0.0),
        built.:+(head.copy(value = Some(current + head.value.getOrElse(0.0)))))
    }
  }

  /**
   * PREPA uses a 1440-minute step from the fixed reference date to midnight of the simulation day,
   * with no restart, and saves its state at that midnight.
   */
  def getParamFilePrepa(simulationDate: DateTime): String =
    s"""
[scenario]   PREPA

[computation_mode] 1

[date_ref]  2024 09 01 00 00
[date_fin]  ${dt(simulationDate.withTimeAtStartOfDay())}
[date_deb_sor]  ${dt(simulationDate.withTimeAtStartOfDay())}

[dt_hydrol]  1440.

!---------option de demarrage a chaud  (hotstart)
[ioption_rstart] 0
[rep_ini]  0
[scenario_ini]  NUL
[date_rstart]  0

!---- option de sauvegarde des résultats
[ioption_save]  1
[date_save]    ${dt(simulationDate.withTimeAtStartOfDay())}

! chemin d'accès au fichiers de donnees
[rep_data] ../../data/echange

!-- démarrage à chaud
[hydrol_rstart]    0
[scenario_ini_sol] 0

!--fichiers de donnees hydrologiques
[f_plu]  A13.plu
[f_limni]  limni.csv
          """

  /**
   * ACTU uses a 60-minute step over the 24 hours before simulationDate truncated to the hour; e.g.
   * 14:37 gives 14:00 the previous day to 14:00. It loads soil state from SAVETR, saves at the
   * window start and reads no height file.
   */
  def getParamFileActu(simulationDate: DateTime): String =
    s"""
[scenario]   ACTU

[computation_mode] 1

[date_ref]  ${dt(simulationDate.minusDays(1).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0))}
[date_fin]  ${dt(simulationDate.withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0))}
[date_deb_sor]  ${dt(simulationDate.withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0))}

[dt_hydrol]  60

!---------option de demarrage a chaud  (hotstart)
[ioption_rstart] 0
[rep_ini]  0
[scenario_ini]  NUL
[date_rstart]  0

!---- option de sauvegarde des résultats
[ioption_save]  1
[date_save]    ${dt(simulationDate.minusDays(1).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0))}

! chemin d'accès au fichiers de donnees
[rep_data] ../../data/echange

!-- démarrage à chaud
[hydrol_rstart]    1
[scenario_ini_sol] SAVETR

!--fichiers de donnees hydrologiques
[f_plu]  A13.plu
[f_limni]  nul
          """

  /**
   * CRUE_INI uses computation mode 3 with reference, end and output start all on the simulation
   * hour, so it spans no time. It loads soil state from SAVETR and saves one day earlier on the
   * same hour.
   */
  def getParamFileIni(simulationDate: DateTime): String =
    s"""
[scenario]   CRUE_INI

[computation_mode] 3

[date_ref]  ${dt(simulationDate.withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0))}
[date_fin]  ${dt(simulationDate.withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0))}
[date_deb_sor]  ${dt(simulationDate.withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0))}

[dt_hydrol]  60.

!---------option de demarrage a chaud  (hotstart)
[ioption_rstart] 0
[rep_ini]  0
[scenario_ini]  NUL
[date_rstart]  0

!---- lecture des condtions de sol en débit de simulation (en cold start)
[hydrol_rstart] 1
[scenario_ini_sol] SAVETR

!---- option de sauvegarde des résultats
[ioption_save]  1
[date_save]    ${dt(simulationDate.minusDays(1).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0))}

! chemin d'accès au fichiers de donnees
[rep_data] ../../data/echange

!--fichiers de donnees hydrologiques
[f_plu]  A13.plu
[f_limni]  nul
          """

  /**
   * CRUE hot-starts from the SAVETR state dated one day before. It then runs from the simulation
   * hour to 12 hours later, matching maxHorizon in decodeFile, and uses height observations from
   * limni.csv.
   */
  def getParamFileCrue(simulationDate: DateTime): String =
    s"""
[scenario]   CRUE

[computation_mode] 3

[date_ref]  ${dt(simulationDate.withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0))}
[date_fin]  ${dt(simulationDate.plusHours(12).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0))}
[date_deb_sor]  ${dt(simulationDate.withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0))}

[dt_hydrol]  60.

!---------option de demarrage a chaud  (hotstart)
[ioption_rstart] 1
[rep_ini]  ../..
[scenario_ini]  SAVETR
[date_rstart]  ${dt(simulationDate.minusDays(1).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0))}

!---- lecture des condtions de sol en débit de simulation (en cold start)
[hydrol_rstart] 0
[scenario_ini_sol] 0

!---- option de sauvegarde des résultats
[ioption_save]  1
[date_save]    ${dt(simulationDate.minusDays(1).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0))}

! chemin d'accès au fichiers de donnees
[rep_data] ../../data/echange

!--fichiers de donnees hydrologiques
[f_plu]  A13.plu
[f_limni]  limni.csv
          """

  /**
   * Date pattern of the lines in the returned flow and height files, parsed by decodeLine.
   */
  val dtf = DateTimeFormat.forPattern("YYYY-MM-dd HH:mm")

  /**
   * Splits on ';' and parses the first field as a date and the second as a Double. A line without
   * a second field or with a bad number throws, which aborts the whole run.
   */
  def decodeLine(str: String): (DateTime, Double) = {
   (dtf.parseDateTime(str.split(';')(0).trim), str.split(';')(1).trim.toDouble)
  }

  // Each block of the result file starts with a quoted station code followed by its "date;value" lines
  @tailrec
  private def decodeFile(str: String, built: Seq[PredMeasure], simulationDate: DateTime, stations: Seq[Seq[String]],
                         typeId: Int, jobExecutionId: Option[Long], logCode: String): Seq[PredMeasure] = {
    // Skipping to the next quote also discards the newline left before it by the previous split.
    // When no quote remains, every block has been read and the accumulated measures are returned.
    val cleaned = str.dropWhile(_ != '\'')
    if (cleaned.isEmpty) built
    else {
      val code = cleaned.takeWhile(_ != '\n').trim.replace("'", "")
      // Matches the code against the second element of each station pair and parses the first
      // element as the station id; an unknown code throws.
      val idStation = stations.find { case Seq(_, c) => c == code }
        .getOrElse(throw new Exception(s"Code not found in codifications : $code")).head.toInt
      // The C6 block is read to the end of the text, which ends the recursion. Other blocks stop
      // one character before the next quote, so rest starts on the newline just before it.
      val (measures, rest) =
        if (code == "C6") (cleaned.dropWhile(_ != '\n'), "")
        else cleaned.dropWhile(_ != '\n').splitAt(cleaned.dropWhile(_ != '\n').indexOf('\'') -1)

      // Blank lines are skipped, and the other lines are sorted by date within this block only.
      val decodedMeasures = measures.split('\n').flatMap(s =>
        if (s.trim.isEmpty) None
        else {
          val l = decodeLine(s)
          Some(PredMeasure(idStation, typeId, simulationDate, l._1, Some(l._2), "Modèle Hydratec", None,
            jobExecutionId = jobExecutionId, logCode = logCode, contextLaw = 0, horizonMode = "hours", diff = 0))
        }
      ).sortBy(_.date.getMillis)
      // Every measure gets contextLaw 12 and a diff of whole hours after simulationDate, e.g. a
      // simulation at 10:00 and a measure at 13:00 give diff 3.
      val maxHorizon = 12
      val finalMeasures = decodedMeasures
        .map(m => m.copy(contextLaw = maxHorizon, diff = Hours.hoursBetween(simulationDate.toLocalDateTime, m.date.toLocalDateTime).getHours))

      decodeFile(rest, built ++ finalMeasures, simulationDate, stations, typeId, jobExecutionId, logCode)
    }
  }
}
