/*
 * Runs a forecasting model for one station through two remote processing chains and stores the
 * forecast it gets back. calculateScikitLearnCamels validates the model's JSON parameters and
 * hands off to calculateModel. calculateModel first asks the POND_CAMELS chain for weighted grid
 * cells around the station's coordinates, maps them to pluviometer stations, and uses getStats to
 * check that every needed series has data. It then builds nine input tables: the observed station
 * values, area-weighted daily means from getMeanValue and getMeanValuePressure with day gaps
 * padded by comblLacune, and ensemble rain rows from getECMWF_SeedsMeasures. These go to
 * APP_CAMELS, and the converted output is written through predMeasuresDao; all SQL here runs on
 * the injected Database against chroniques_pluvio.
 */
package Alerting.controllers.calcul.scikitLearnGeneric

import java.sql.Connection

import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.hydrometry.chronic.HydroChronicDao
import fr.aquasys.daeau.iaeau.IAEauCallUtil
import fr.aquasys.daeau.iaeau.dao.PredMeasuresDao
import fr.aquasys.daeau.iaeau.iaeauLearning.{IAEauLearning, IAEauLearningDao}
import fr.aquasys.daeau.iaeau.model._
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.piezometry.itf.PiezometerMeasureDao
import fr.aquasys.daeau.pluviometry.itf.PluviometerDao
import fr.aquasys.daeau.station.domain.MeasuresParams
import fr.aquasys.daeau.station.itf.DataTypeDao
import fr.aquasys.daeau.station.links.pointprel.PointPrelDao
import fr.aquasys.daeau.station.model.DataType
import fr.aquasys.rabbitmq.util.{JobLogUtil, LogUtil}
import fr.aquasys.utils.StationTypeUtil._
import fr.aquasys.utils.{DateUtil, HydrometryUtils, MathUtil, PiezometryUtils}
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json.{JsError, Json}
import util.IAEauUtils

import scala.concurrent.ExecutionContext

/**
 * Every dependency is an implicit constructor parameter, so the DAOs are passed straight to
 * helpers such as PiezometryUtils and HydrometryUtils.
 */
class ScikitLearnCamelsModel @Inject() (implicit logUtil: LogUtil, PiezometerMeasureDao: PiezometerMeasureDao, SieauParametersDao: SieauParametersDao, hydroChronicDao: HydroChronicDao,
                                        PluviometerDao: PluviometerDao, PointPrelDao: PointPrelDao, IAEauCallUtil: IAEauCallUtil, predMeasuresDao: PredMeasuresDao, DataTypeDao: DataTypeDao, db: Database, IAEauLearningDao: IAEauLearningDao) {
  /**
   * Read once per instance from the IAEAU_URL environment variable, with a built-in default when
   * it is unset.
   */
  val iaeauUrl: String = sys.env.getOrElse("IAEAU_URL", "https://ai-service.example/api")
  /**
   * Global pool used as the implicit ExecutionContext for the asynchronous calls made from this
   * class.
   */
  implicit val context: ExecutionContext = ExecutionContext.global
  /**
   * Fallback sent as the IA_VERSION chain parameter when model.version is None.
   */
  val VERSION = "BOB-CAMELS"

  /**
   * Entry point. Parameters that fail to validate are logged and give Nil when a job id is
   * present, and throw when it is absent. Valid parameters go to calculateModel, whose result is
   * this method's result. Predictions are persisted by calculateModel rather than returned.
   */
  def calculateScikitLearnCamels(model: IAEauModel, logCode: String, stationCode: String, jobExecutionId: Option[Long], user: String, simulationDate: DateTime): Seq[PredMeasure] = {
    // A model without params is parsed from the empty string before validation is attempted.
    Json.parse(model.params.getOrElse("")).validate[ScikitLearnGenericParams].fold(
      invalid = error => {
        jobExecutionId match {
          case Some(je) => JobLogUtil.log(je, JobState.ERROR, "cant validate scikit Learn camels model parameters : " + JsError.toJson(error).toString(), logCode)
            Nil
          case None =>
            throw new Exception("cant validate scikit Learn camels model parameters : " + JsError.toJson(error).toString())
        }
      },
      valid = params => {
        // The job id is unwrapped with .get, so the valid path relies on the caller passing Some.
        calculateModel(model, logCode, stationCode, jobExecutionId.get, user, simulationDate, params)
      }
    )
  }

  private def calculateModel(model: IAEauModel, logCode: String, stationCode: String, je: Long, user: String, wantedSimulationDate: DateTime, params: ScikitLearnGenericParams) = {
    // The head of coords is taken as X and its last element as Y. A None coords throws before any
    // remote call is made.
    val (x, y) = (params.coords.getOrElse(throw new Exception("Coordinates not defined for this station")).head,
      params.coords.getOrElse(throw new Exception("Coordinates not defined for this station")).last)
    JobLogUtil.log(je, JobState.INFO, s"Coords de la station : ${params.coords.get.head}, ${params.coords.get.last}", logCode)

    // Single input table whose only payload is the JSON config carrying X and Y, sent to the
    // weighting chain.
    val adParameter = AquasysData(1, None, Seq(), None, None, Seq(), None, None, None,
      Some(s"""{"global_settings":{"input_path":"./","output_path":"./","name_river_kml":"river.kml","name_watershed_kml":"watershed.kml"},"config_url":{"accuracy":"high","task":"watershed","X":$x,"Y":$y}}"""), None)
    // Overrides input node 2 with that table and keeps output 7 of the chain.
    val inputPonds = Json.obj(
      "overrideInputNodes" -> Json.toJson(Seq(2)),
      "outputsToTake" -> Json.toJson(Seq(7)),
      "inputs" -> Json.toJson(List(adParameter))
    )

    JobLogUtil.log(je, JobState.INFO, "Appel de la chaine des pondérations", logCode)
    // Asks POND_CAMELS for wanted data (3, 7). An empty result throws on the next line.
    val resultsPonderation = IAEauCallUtil.callIAEauAsync("POND_CAMELS", inputPonds, stationCode, logCode, Some(je), user, None, Seq(new SieauWantedAquasysData(3, 7)), Some(5000))
    if(resultsPonderation.isEmpty)
      throw new Exception("Aucun résultat pour la chaine de pondération des mailles SAFRAN")

    // Each returned row becomes (column 0 text, column 4 value, column 4 value): a station code,
    // its weight, and the same figure reused as an area. A missing cell throws on .get.
    val ponderations = resultsPonderation.head.data.map(d => (d(0).text.get, d(4).value.get, d(4).value.get))
    if(ponderations.isEmpty)
      throw new Exception("Les pondérations sont vides !")

    // Sums the area figures and scales them by 1,000,000. For example, cells of 3.5 and 9.0 give
    // 12.5, so totalArea is 12,500,000. This factor converts values both into and out of the
    // model.
    val totalArea = ponderations.map(_._3).sum * 1000000

    JobLogUtil.log(je, JobState.INFO, s"Total area is ${totalArea}", logCode)

    // Resolves each cell code to a pluviometer station and its sampling points, keeping the
    // weight. An unknown code throws, and the order of the chain's rows is kept.
    val safranStations = ponderations.map(p => {
      val station = PluviometerDao.get(p._1).getOrElse(throw new Exception(s"Station ${p._1} introuvable"))
      val pointsPrels = PointPrelDao.getPoints(PLUVIOMETRY, station.id)
      (station, pointsPrels, p._2)
    })

    // The first weighted station is the one whose ECMWF seed forecasts are sent later.
    val associatedSafranStation = safranStations.head._1

    /**
     * DATES CALCULATION
     */
    val simulationDate =
      // A requested date at or after today's midnight is moved back one day. A request for today
      // at 15:00 therefore runs for yesterday at 15:00, while a past date is kept as is.
      if(wantedSimulationDate.getMillis >= new DateTime().withTimeAtStartOfDay().getMillis) wantedSimulationDate.minusDays(1)
      else wantedSimulationDate

    // An empty station code selects learning mode, which this method currently rejects by
    // throwing.
    val learningMode = stationCode.isEmpty
    if (learningMode)
      throw new Exception("Pas de learn pour le moment !")

    // Data types are matched by lowercased name with "é" replaced by "e", so "Température" matches
    // "temperature". Each of the three lookups throws if its type is not found.
    val typesPluvio = DataTypeDao.getPluvioDataTypes()
    val tempDt = typesPluvio.find((dataType: DataType) => dataType.name.getOrElse("").toLowerCase.replace("é", "e") == "temperature").getOrElse(throw new Exception("DT Température not found")).id
    val radDt = typesPluvio.find((dataType: DataType) => dataType.name.getOrElse("").toLowerCase.replace("é", "e") == "rayonnement").getOrElse(throw new Exception("DT Rayonnement not found")).id
    val snowDt = typesPluvio.find((dataType: DataType) => dataType.name.getOrElse("").toLowerCase.replace("é", "e") == "neige").getOrElse(throw new Exception("DT Neige not found")).id

    // With no horizon set, this gives -14 and 14. The pair is only written to the log below.
    val (minFrame, maxFrame) = (- model.horizon.getOrElse(14), model.horizon.getOrElse(14))

    // Station types other than PIEZOMETRY and HYDROMETRY raise a MatchError here. No measure at
    // all throws.
    val lastStationMeasureDate = (StationType(model.stationType) match {
      case PIEZOMETRY =>
        PiezometerMeasureDao.getLastMeasures(Seq(model.idStation), model.typeId).headOption.map(_.date)
      case HYDROMETRY => hydroChronicDao.getLastMeasureDate(model.idStation, model.typeId)
    }).getOrElse(throw new Exception("No station measures found..."))

    // Every history query covers the 45 days before simulationDate.
    val minDate = simulationDate.minusDays(45)

    JobLogUtil.log(je, JobState.INFO, "Chosen simulationDate is " + DateUtil.getDate(simulationDate), logCode)
    JobLogUtil.log(je, JobState.INFO, "Launching mode " + (if(learningMode) "TRAIN" else "RUN"), logCode)
    JobLogUtil.log(je, JobState.INFO, "Last date station is " + DateUtil.getDate(lastStationMeasureDate), logCode)
    JobLogUtil.log(je, JobState.INFO, s"Frames are : $minFrame -> $maxFrame, dates are ${DateUtil.getDate(minDate)} -> ${DateUtil.getDate(simulationDate)}", logCode)

    // Builds seven (station id, type id, point) checks per weather station, covering rain, ETP,
    // the two fixed temperature points 31 and 32, the temperature point of typePoint 1, radiation
    // and snow. A station missing any point throws with its code.
    val ponds: Seq[(Int, Int, Int)] = safranStations.flatMap { case (s, points, _) =>
      Seq(
        (s.id, 1, points.find(_.typeId == 1).getOrElse(throw new Exception(s"Point de pluie introuvable pour ${s.code}")).point),
        (s.id, 3, points.find(_.typeId == 3).getOrElse(throw new Exception(s"Point de ETP introuvable pour ${s.code}")).point),
        (s.id, tempDt, 31),
        (s.id, tempDt, 32),
        (s.id, tempDt, points.find(p => p.typeId == tempDt && p.typePoint == 1).getOrElse(throw new Exception(s"Point de temperature introuvable pour ${s.code}")).point),
        (s.id, radDt, points.find(_.typeId == radDt).getOrElse(throw new Exception(s"Point de Rad introuvable pour ${s.code}")).point),
        (s.id, snowDt, points.find(_.typeId == snowDt).getOrElse(throw new Exception(s"Point de Neige introuvable pour ${s.code}")).point)
      )
    }

    // Each check is logged with its row count and last date. The first check with no rows logs
    // ERROR and aborts the run.
    val stats = getStats(ponds)
    stats.foreach{case((a, b, c, count, lastDate)) =>
      JobLogUtil.log(je, if(count == 0) JobState.ERROR else JobState.INFO , s"Last date for ($a, $b, $c) is ${DateUtil.getDate(lastDate)} (count = $count)", logCode)
      if(count == 0)
        throw new Exception("count = 0")
    }
    // The earliest of all the last dates. Every series has data up to this day, so it becomes the
    // exclusive end date of every query and the serie date of the forecast.
    val minDateStats = stats.flatMap(_._5).minBy(_.getMillis)

    JobLogUtil.log(je, JobState.INFO, "Chosen Date calculation is " + DateUtil.getDate(minDateStats), logCode)
    // Two-column template (Date, Valeur). Each input table copies it, and the first copy argument
    // sets the id that matches the input node.
    val baseCols = Seq(AquasysDataColumn(1, "Date", "date"), AquasysDataColumn(2, "Valeur", "number"))
    val baseAd = AquasysData(0, None, baseCols, None, None, Seq(), None, None, None, None, None)

    // Only the first configured station is predicted, using its first data type.
    val stationToPredict = params.stations.head

    // Daily MAX values from minDate to minDateStats, as rows of [date in millis, value]. For
    // piezometers, data type -1 sends the NGF field instead of value.
    val valueMeasures = StationType(stationToPredict.typeName) match {
      case PIEZOMETRY =>
        PiezometryUtils.getPiezoMeasures(new MeasuresParams(stationId = stationToPredict.id, dataType = stationToPredict.dataTypes.head,
          startDate = if(!learningMode) Some(minDate) else None, endDate = Some(minDateStats), groupFunc = Some("MAX")), PiezometerMeasureDao, SieauParametersDao).map(m => {
          Seq(new IAVal(m.date.getMillis), new IAVal(if(stationToPredict.dataTypes.head == -1) m.NGF else m.value))
        })
      case HYDROMETRY =>
        HydrometryUtils.getHydroMeasures(new MeasuresParams(stationId = stationToPredict.id, dataType = stationToPredict.dataTypes.head,
          startDate = if(!learningMode) Some(minDate) else None, endDate = Some(minDateStats), groupFunc = Some("MAX")), hydroChronicDao, SieauParametersDao).map(m => {
          Seq(new IAVal(m.date.getMillis), new IAVal(m.value))
        })
    }

    JobLogUtil.log(je, if(valueMeasures.isEmpty) JobState.ERROR else JobState.INFO,
      s"Sending ${valueMeasures.length} measures for station ${stationToPredict.typeName} ${stationToPredict.id} and typeId ${stationToPredict.dataTypes.head}", logCode)

    val valueAd =
      // Observed values are divided by totalArea after multiplying by 86,400,000. With totalArea
      // 12,500,000, 2.0 becomes 13.824. Gap rows carry the last observed value. An empty
      // valueMeasures throws at .last, after the log line above.
      baseAd.copy(1, name = Some("Q_Obs"), data = valueMeasures ++ comblLacune(new DateTime(valueMeasures.last.head.value.get.toLong).plusDays(1), minDateStats, Seq(), valueMeasures.last.last.value.get) map(tab => Seq(tab.head, new IAVal(tab(1).value.get*24*3600*1000/totalArea))))

    // Looks up the last real measure, passing the last sent day set to 12:00. The result is stored
    // ahead of the forecast as its observed starting point.
    val lastValueMesure = StationType(stationToPredict.typeName) match {
      case PIEZOMETRY =>
        PiezometerMeasureDao.getLastMeasures(Seq(stationToPredict.id), stationToPredict.dataTypes.head,
          Some(new DateTime(valueMeasures.last.head.value.get.toLong).withTime(12, 0, 0, 0))).headOption.map(m => Seq(m.date.getMillis, m.value.get))
      case HYDROMETRY =>
        hydroChronicDao.getLastMeasure(stationToPredict.id, stationToPredict.dataTypes.head, None, None, None,
          Some(new DateTime(valueMeasures.last.head.value.get.toLong).withTime(12, 0, 0, 0))).map(m => Seq(m.date.getMillis, m.value.get))
    }

    // The .get calls throw when no last measure was found, which ends the run before any remote
    // calculation.
    JobLogUtil.log(je, JobState.INFO, s"Last measures : ${new DateTime(lastValueMesure.get.head.toLong).toString("dd/MM/YYYY HH:mm:ss")}, valeur : ${lastValueMesure.get.last}", logCode)

    // Uses each station's type-1 point with its weight for the weighted daily rain mean.
    val pondsRain = safranStations.map(s => (s._1.id, s._2.find(_.typeId == 1).getOrElse(throw new Exception(s"Point de pluie introuvable pour ${s._1.code}")).point, s._3))
    val rainMeasures = getMeanValue(pondsRain, 1, minDate, minDateStats)
    // Unlike the other series, missing rain days are padded with 0 rather than the last value. If
    // the last rain day is day 10 and minDateStats is day 13, days 11 and 12 are added with 0.
    val allRainMeasures: Seq[Seq[IAVal]] = rainMeasures ++
      comblLacune(new DateTime(rainMeasures.last.head.value.get.toLong).plusDays(1), minDateStats, Seq(), 0)
    val rainAd = baseAd.copy(2, name = Some("P_CM"), data = allRainMeasures)

    JobLogUtil.log(je, if(rainMeasures.isEmpty) JobState.ERROR else JobState.INFO, s"Sending ${rainMeasures.length} rain measures", logCode)

    // The ETP mean uses each station's type-3 point, and its gap rows repeat the last ETP value.
    val pondsETP = safranStations.map(s => (s._1.id, s._2.find(_.typeId == 3).getOrElse(throw new Exception(s"Point de ETP introuvable pour ${s._1.code}")).point, s._3))
    val ETPMeasures = getMeanValue(pondsETP, 3, minDate, minDateStats)
    val ETPAd = baseAd.copy(3, name = Some("ETP_CM"), data = ETPMeasures ++
      comblLacune(new DateTime(ETPMeasures.last.head.value.get.toLong).plusDays(1), minDateStats, Seq(), ETPMeasures.last.last.value.get))

    JobLogUtil.log(je, if(ETPMeasures.isEmpty) JobState.ERROR else JobState.INFO, s"Sending ${ETPMeasures.length} ETP measures", logCode)

    // The minimum temperature uses the fixed point 31 on the temperature data type for each
    // station, while the maximum below uses 32.
    val pondsTempMin = safranStations.map(s => (s._1.id, 31, s._3))
    val tempMinMeasures = getMeanValue(pondsTempMin, tempDt, minDate, minDateStats)
    val temperatureMinAd = baseAd.copy(4, name = Some("T_CM_min"), data = tempMinMeasures ++
      comblLacune(new DateTime(tempMinMeasures.last.head.value.get.toLong).plusDays(1), minDateStats, Seq(), tempMinMeasures.last.last.value.get))

    JobLogUtil.log(je, if(tempMinMeasures.isEmpty) JobState.ERROR else JobState.INFO, s"Sending ${tempMinMeasures.length} temperature min measures", logCode)

    val pondsTempMax = safranStations.map(s => (s._1.id, 32, s._3))
    val tempMaxMeasures = getMeanValue(pondsTempMax, tempDt, minDate, minDateStats)
    val temperatureMaxAd = baseAd.copy(5, name = Some("T_CM_max"), data = tempMaxMeasures ++
      comblLacune(new DateTime(tempMaxMeasures.last.head.value.get.toLong).plusDays(1), minDateStats, Seq(), tempMaxMeasures.last.last.value.get))

    JobLogUtil.log(je, if(tempMaxMeasures.isEmpty) JobState.ERROR else JobState.INFO, s"Sending ${tempMaxMeasures.length} temperature max measures", logCode)

    // Uses the temperature point with typePoint 1. getMeanValuePressure converts each reading
    // before the weighted mean is taken.
    val pondsVP = safranStations.map(s => (s._1.id, s._2.find(p => p.typeId == tempDt && p.typePoint == 1).getOrElse(throw new Exception(s"Point de temperature introuvable pour ${s._1.code}")).point, s._3))
    val VPMeasures = getMeanValuePressure(pondsVP, tempDt, minDate, minDateStats)
    val VPAd = baseAd.copy(8, name = Some("VP_CM"), data = VPMeasures ++
      comblLacune(new DateTime(VPMeasures.last.head.value.get.toLong).plusDays(1), minDateStats, Seq(), VPMeasures.last.last.value.get))

    JobLogUtil.log(je, if(VPMeasures.isEmpty) JobState.ERROR else JobState.INFO, s"Sending ${VPMeasures.length} VP measures", logCode)

    // The radiation series is weighted like rain, and its last value fills the gaps.
    val pondsRad = safranStations.map(s => (s._1.id, s._2.find(_.typeId == radDt).getOrElse(throw new Exception(s"Point de Rad introuvable pour ${s._1.code}")).point, s._3))
    val RadMeasures = getMeanValue(pondsRad, radDt, minDate, minDateStats)
    val RadAd = baseAd.copy(6, name = Some("RAD_CM"), data = RadMeasures ++
      comblLacune(new DateTime(RadMeasures.last.head.value.get.toLong).plusDays(1), minDateStats, Seq(), RadMeasures.last.last.value.get))

    JobLogUtil.log(je, if(RadMeasures.isEmpty) JobState.ERROR else JobState.INFO, s"Sending ${RadMeasures.length} Rad measures", logCode)

    // The snow series follows the same pattern and becomes input node 7.
    val pondsSnow = safranStations.map(s => (s._1.id, s._2.find(_.typeId == snowDt).getOrElse(throw new Exception(s"Point de Neige introuvable pour ${s._1.code}")).point, s._3))
    val snowMeasures = getMeanValue(pondsSnow, snowDt, minDate, minDateStats)
    val snowAd = baseAd.copy(7, name = Some("SWI_CM_swe"), data = snowMeasures ++
      comblLacune(new DateTime(snowMeasures.last.head.value.get.toLong).plusDays(1), minDateStats, Seq(), snowMeasures.last.last.value.get))
    JobLogUtil.log(je, if(snowMeasures.isEmpty) JobState.ERROR else JobState.INFO, s"Sending ${snowMeasures.length} Snow measures", logCode)

    // In run mode, the seeds are read for the first weighted station at minDateStats.
    val predMeasuresSeeds = if(learningMode) Seq(Seq()) else getECMWF_SeedsMeasures(associatedSafranStation.id, minDateStats)

    // One date column plus 50 rain columns, Rain_0 to Rain_49, matching the seed rows built by
    // getECMWF_SeedsMeasures.
    val seedsCols = AquasysDataColumn(1, "Date", "date") +: (0 to 49).map(i => AquasysDataColumn(i + 2, s"Rain_$i (mm)", "number"))
    val seedsAd = baseAd.copy(9, name = Some("P_CM.txt"), columns = seedsCols, data = predMeasuresSeeds)
    if(!learningMode)
      JobLogUtil.log(je, if(predMeasuresSeeds.isEmpty) JobState.ERROR else JobState.INFO, s"Sending ${predMeasuresSeeds.length} ECMWF measures for station pluvio ${associatedSafranStation.id} and typeId 1", logCode)

    // Node ids 1 to 9 match the ids given to the nine copied tables. Output 14 and the learning
    // output -1 are requested, and the chain parameters carry the mode, the horizon (default 14)
    // and the version.
    val input = Json.obj(
      "overrideInputNodes" -> Json.toJson(Seq(1, 2, 3, 4, 5, 6, 7, 8, 9)),
      "outputsToTake" -> Json.toJson(Seq(14, -1)),
      "inputs" -> Json.toJson(Seq(
        valueAd,
        rainAd,
        ETPAd,
        temperatureMinAd,
        temperatureMaxAd,
        VPAd,
        RadAd,
        snowAd,
        seedsAd
      )),
      "chainParameters" -> Json.toJson(Seq(
        ChainParameter(66, "EXEC_MODE", (if(learningMode) "learn" else "run"), new DateTime(), user),
        ChainParameter(66, "SCIKIT_LEARN_HORIZON", model.horizon.getOrElse(14).toString, new DateTime(), user),
        ChainParameter(66, "IA_VERSION", model.version.getOrElse(VERSION), new DateTime(), user)
      ))
    )
    // The timeout-style argument is 60000 for learning and 10000 for a run. Wanted data 12 is
    // flagged with !learningMode.
    val results = IAEauCallUtil.callIAEauAsync("APP_CAMELS", input, stationCode, logCode, Some(je), user, Some(stationCode),
        Seq(new SieauWantedAquasysData(12, -1, Some(!learningMode)), new SieauWantedAquasysData(13, 14)), if(learningMode) Some(60000) else Some(10000))

    // The output.csv table holds rows of [date millis, value, then bound pairs]. If it is missing,
    // the run throws.
    val data = IAEauUtils.getAquasysDataOption(results, "output.csv").getOrElse(throw new Exception("IAEau output not found")).data
    // Template for every stored measure. The serie is minDateStats, and a model without a horizon
    // or horizon mode throws here.
    val predBase = PredMeasure(model.idStation, model.typeId, minDateStats, new DateTime(), None,
      model.name.getOrElse("ScikitLearn Model"), None, None, None, None, new DateTime(), new DateTime(), model.updateLogin.getOrElse("ScikitLearn Model"), None, None,
      model.horizon.getOrElse(throw new Exception("ScikitLearn Model has no horizon...")),
      model.horizonMode.getOrElse(throw new Exception("ScikitLearn Model has no horizon mode...")), 0)
    // Values are converted back with the area factor and sorted by date. In run mode every row has
    // serie minDateStats, and the horizon is derived from the serie and the row date.
    val measures = data.map(d => {
      val date = new DateTime(d.head.value.get.toLong)
      val sim = if(learningMode) date.minusDays(model.horizon.getOrElse(14)) else minDateStats
      // The return factor is totalArea/86,400,000, the inverse of the forward one. With totalArea
      // 12,500,000, an output of 13.824 gives 2.0.
      predBase.copy(serie = sim, date = date, value = Some(d(1).value.get*totalArea/86400000),
        min = if(learningMode) Some(MathUtil.roundAt(3)(d(2).value.get*totalArea/86400000)) else None,
        max = if(learningMode) Some(MathUtil.roundAt(3)(d(3).value.get)*totalArea/86400000) else None,
        horizon = IAEauUtils.getHorizon(model, sim, date)
      )}).sortBy(_.date.getMillis)

    val hacked =
      if(learningMode) measures // Do not hack if learningMode
      else IAEauUtils.applyHackOnCalculatedMeasures(measures, model)

    // Gap of the first adjusted measure, 0.0 if none. It is copied onto the observed point and
    // subtracted from every confidence bound.
    val gap = hacked.headOption.flatMap(_.gap).getOrElse(0.0)

    // Turns the last real measure into a PredMeasure carrying the same serie and gap, so the
    // stored series starts at the observed value.
    val lastMeasureCalc = lastValueMesure.toSeq.map(m =>
      predBase.copy(date = new DateTime(m.head.toLong), value = Some(m.last), gap = Some(gap), horizon = IAEauUtils.getHorizon(model, minDateStats, new DateTime(m.head.toLong)))
    )
    val allMeasures = (if(learningMode) Seq() else lastMeasureCalc) ++ hacked

    // Learning records a new learning entry from output -1 and stores no bands. A run builds the
    // enabled confidence bands instead.
    val areas =
      if(learningMode) {
        val newLearnAd = IAEauUtils.getAquasysData(results, -1)
        val newLearn = IAEauLearning(model.idStation, Some(StationTypeCode(model.stationType)), Some(model.typeModel),
          newLearnAd.learningId.getOrElse(throw new Exception("Unable to get learning ID from SCIKIT_LEARN_GENERIC results")),
          new DateTime, None, Some(user), 1, None, model.idModel)

        IAEauLearningDao.createLearning(newLearn)
        Seq()
      }
      else {
        // Confidence interval bounds read from the columns colMin and colMax of the output
        def getArea(percent: Int, colMin: Int, colMax: Int) : Seq[PredMeasure] = {
          data.map(d => {
            // Each band point keeps its day but takes the time of day of the observed point when
            // there is one. This aligns the bands with the measures, for example at 12:00.
            val date = new DateTime(d.head.value.get.toLong).withTime(lastMeasureCalc.map(_.date.toLocalTime).headOption.getOrElse(new DateTime(d.head.value.get.toLong).toLocalTime))
            // A missing bound counts as 0.0 before conversion. Bands have no value, only min and
            // max, and are named by their percentage.
            predBase.copy(serie = minDateStats, date = date, value = None, min = Some(d(colMin).value.getOrElse(0.0)*totalArea/86400000 - gap), max = Some(d(colMax).value.getOrElse(0.0)*totalArea/86400000 - gap), gap = Some(gap), scenario = Some("Intervalle de confiance " + percent + " %"), horizon = IAEauUtils.getHorizon(model, minDateStats, new DateTime(d.head.value.get.toLong)))
          }).sortBy(_.date.getMillis)
        }

        // Each band is built only when its flag is Some(true). The output columns are paired as
        // (min, max) = (5, 4) for 99 %, down to (17, 16) for 50 %.
        val area99 = if (params.area99.contains(true)) getArea(99, 5, 4) else Seq()
        val area95 = if (params.area95.contains(true)) getArea(95, 7, 6) else Seq()
        val area90 = if (params.area90.contains(true)) getArea(90, 9, 8) else Seq()
        val area80 = if (params.area80.contains(true)) getArea(80, 11, 10) else Seq()
        val area70 = if (params.area70.contains(true)) getArea(70, 13, 12) else Seq()
        val area60 = if (params.area60.contains(true)) getArea(60, 15, 14) else Seq()
        val area50 = if (params.area50.contains(true)) getArea(50, 17, 16) else Seq()
        (area99 ++ area95 ++ area90 ++ area80 ++ area70 ++ area60 ++ area50)
      }

    JobLogUtil.log(je, JobState.INFO, s"${allMeasures.length} calculated measures received. Begin integration...", logCode)

    // Observed point, forecast and bands are written together, flagged with the mode. The returned
    // count is what gets logged.
    val imported = predMeasuresDao.setMeasures(model.idStation, Some(model.idModel), Some(model.name.getOrElse("ScikitLearn Model")), model.stationType,
      allMeasures ++ areas,
      Some(learningMode))

    JobLogUtil.log(je, JobState.SUCCESS, s"$imported measures successfully imported.", logCode)

    // After a learning pass, the same model is run again in run mode with minDateStats as the
    // requested date.
    if(learningMode) {
      JobLogUtil.log(je, JobState.INFO, s"Relaunch model in launch mode.", logCode)
      calculateScikitLearnCamels(model, logCode, stationCode, Some(je), user, minDateStats)
    }
    // The measures are already persisted, so the caller receives an empty sequence.
    Seq()
  }

  /**
   * Builds one row per day: the date, then each seed's value multiplied by 0.5. Seeds are ordered
   * by the number after the last space in their serie name, so "x 2" comes before "x 10".
   */
  def getECMWF_SeedsMeasures(idStation: Int, simulationDate: DateTime): Seq[Seq[IAVal]] = {
      val allMeasures = predMeasuresDao.getMeasures(idStation, 1, PLUVIOMETRY, simulationDate = Some(simulationDate), scenario = Some("Données ECMWF Seeds"))
      // Measures are grouped by their formatted day. The first measure's date stands for its
      // group, and rows are then sorted by that millis value.
      allMeasures.groupBy(s => s.date.toString("dd/MM/YYYY")).map { case (_, allSeeds) =>
        val sorted = allSeeds.sortBy(_.serieName.get.split(' ').last.toDouble)
        new IAVal(allSeeds.head.date.getMillis) +: sorted.map(m => new IAVal(m.value.get*0.5)).toList
      }.toList.sortBy(t => t.head.value.get)
  }

  // Adds one (date, value) row per day from start until the day of end
  def comblLacune(start: DateTime, end: DateTime, built: Seq[Seq[IAVal]], value: Double) : Seq[Seq[IAVal]] = {
      // Stops once start reaches end's day, so end's own day is never added. For start on day 10
      // and end on day 13, days 10, 11 and 12 are added with the given value.
      if(start.withTimeAtStartOfDay().getMillis >= end.withTimeAtStartOfDay().getMillis)
        built
      else
        // Recurses with the row appended, keeping start's time of day in each added date.
        comblLacune(start.plusDays(1), end, built :+ List(new IAVal(start.getMillis), new IAVal(value)), value)
  }

  /**
   * Returns [day millis, weighted mean] per day in [startDate, endDate). For example, values 2 and
   * 4 with weights 1 and 3 give (2 + 12) / 4 = 3.5.
   */
  def getMeanValue(ponds: Seq[(Int, Int, Double)], typeId: Int, startDate: DateTime, endDate: DateTime): Seq[Seq[IAVal]] = db.withConnection { implicit c : Connection =>
    import anorm.{SqlParser, SqlStringInterpolation, ~}
    // Each (station, point, weight) is rendered as a VALUES row and spliced in raw through #$,
    // while typeId is bound as a parameter.
    val pondsStr = ponds.map(p => s"(${p._1},${p._2},${p._3})").mkString(",")
    // Column 1 is the day in milliseconds and column 2 the weighted mean, both read as Double.
    val parser = (SqlParser.double(1) ~ SqlParser.get[Double](2))

    val query = SQL"""
                 WITH poids AS (
                    SELECT * FROM (VALUES #$pondsStr) AS p(codepluviometre, codepoint, poids)
                )
                SELECT
                    EXTRACT(EPOCH FROM date_trunc('day', c.datemesure)) * 1000.0 AS jour_ms,
                    SUM(c.valeurmesure * p.poids) / SUM(p.poids) AS moyenne_ponderee
                FROM chroniques_pluvio c
                         JOIN poids p ON p.codepluviometre = c.codepluviometre
                    AND p.codepoint      = c.codepoint
                WHERE typeid=$typeId and c.datemesure >= #${DateUtil.getPostgreDate(startDate)}
                  AND c.datemesure < #${DateUtil.getPostgreDate(endDate)}
                GROUP BY jour_ms
                ORDER BY jour_ms
                 """
    query.as(parser.*).map{ case a ~ b => List(new IAVal(a), new IAVal(b)) }
  }

  /**
   * Converts each reading with one exponential formula at or above 0.0 and another below it. It
   * then averages the converted values per day with the station weights over [startDate, endDate).
   */
  def getMeanValuePressure(ponds: Seq[(Int, Int, Double)], typeId: Int, startDate: DateTime, endDate: DateTime): Seq[Seq[IAVal]] = db.withConnection { implicit c =>
    import anorm.{SqlParser, SqlStringInterpolation, ~}
    val pondsStr = ponds
      .map(p => s"(${p._1},${p._2},${p._3})")
      .mkString(",")

    val parser = SqlParser.double(1) ~ SqlParser.get[Double](2)

    // Built with plain s-interpolation, so the weights, typeId and dates are all written into the
    // text before it is run.
    val req = s"""
                    WITH params AS (
                    SELECT * FROM (VALUES $pondsStr) AS p(codepluviometre, codepoint, poids)
                ),
                     valeurs_calculees AS (
                         SELECT
                             EXTRACT(EPOCH FROM date_trunc('day', c.datemesure)) * 1000.0 AS jour_ms,
                             c.codepluviometre,
                             CASE
                                 WHEN c.valeurmesure >= 0.0 THEN
                                     0.61078 * exp((17.27 * c.valeurmesure) / (c.valeurmesure + 237.3))
                                 ELSE
                                     0.61078 * exp((21.875 * c.valeurmesure) / (c.valeurmesure + 265.5))
                                 END AS valeur_calculee
                         FROM chroniques_pluvio c
                                  JOIN params p
                                       ON p.codepluviometre = c.codepluviometre
                                           AND p.codepoint      = c.codepoint
                         WHERE c.typeid = $typeId
                           AND c.datemesure >= ${DateUtil.getPostgreDate(startDate)}
                           AND c.datemesure <  ${DateUtil.getPostgreDate(endDate)}
                     )
                SELECT
                    v.jour_ms,
                    SUM(v.valeur_calculee * p.poids) / SUM(p.poids) AS valeur
                FROM valeurs_calculees v
                         JOIN params p USING (codepluviometre)
                GROUP BY v.jour_ms
                ORDER BY v.jour_ms
                   """

    // #$ passes the prebuilt text to anorm unchanged, with no bound parameters.
    SQL"#$req"
      .as(parser.*)
      .map { case a ~ b =>
        Seq(new IAVal(a), new IAVal(b))
      }
  }

  /**
   * Returns one (station, type, point, row count, last date) per requested tuple, sorted by those
   * three keys.
   */
  def getStats(ponds: Seq[(Int, Int, Int)]): Seq[(Int,Int,Int,Int,Option[DateTime])] = db.withConnection { implicit c =>
    import anorm.{SqlParser, SqlStringInterpolation, ~}

    val pondsStr = ponds
      .map(p => s"(${p._1},${p._2},${p._3})")
      .mkString(",")

    // The fifth column is read as Option[DateTime] because a tuple with no rows yields a NULL max.
    val parser =
      SqlParser.int(1) ~ SqlParser.int(2) ~ SqlParser.int(3) ~ SqlParser.int(4) ~ SqlParser.get[Option[DateTime]](5)

    val req =
      s"""
                    WITH tuples_attendus (codepluviometre, typeid, codepoint) AS (
                    VALUES $pondsStr)
                SELECT
                    t.codepluviometre,
                    t.typeid,
                    t.codepoint,
                    COUNT(c.*) AS count,
                    max(datemesure)
                FROM tuples_attendus t
                         LEFT JOIN chroniques_pluvio c
                                   ON c.codepluviometre = t.codepluviometre
                                       AND c.typeid          = t.typeid
                                       AND c.codepoint       = t.codepoint
                GROUP BY
                    t.codepluviometre,
                    t.typeid,
                    t.codepoint
                ORDER BY
                    t.codepluviometre,
                    t.typeid,
                    t.codepoint
                   """

    SQL"#$req"
      .as(parser.*)
      .map { case a ~ b ~ c ~ d ~ e => (a, b, c, d, e) }
  }

}
