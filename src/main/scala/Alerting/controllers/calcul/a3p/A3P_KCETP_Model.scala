/*
 * Runs three A3P calculation chains on the IAEau service and stores what they return. Each public
 * calculation method loads the A3P-scoped settings once as an implicit sequence and builds
 * single-row CSV inputs from them. It posts a JSON request that names the input nodes to override
 * and the outputs to take, then either records a learning (KcETP APP) or saves generic measures
 * for management unit 18 (SPI/SPEI and KcETP RUN). KcETP RUN reads the learning that KcETP APP
 * stores, so APP must have succeeded before RUN can work. Each calculation method catches any
 * Throwable, writes it to the job log and returns false rather than rethrowing.
 */
package Alerting.controllers.calcul.a3p

import javax.inject.Inject
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.administration.model.SieauParameters
import fr.aquasys.daeau.iaeau.IAEauCallUtil
import fr.aquasys.daeau.iaeau.constants.GenericMeasuresConstants._
import fr.aquasys.daeau.iaeau.dao.GenericMeasuresDao
import fr.aquasys.daeau.iaeau.iaeauLearning.{IAEauLearning, IAEauLearningDao}
import fr.aquasys.daeau.iaeau.model.{AquasysData, AquasysDataColumn, GenericMeasure, IAVal, SieauWantedAquasysData}
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.referentials.managementUnits.itf.ManagementUnitsAUPDao
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.api.constant.AgriRouting
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{JobLogUtil, StationTypeUtil}
import play.api.libs.json._
import play.api.libs.ws._
import _root_.util.IAEauUtils._

import scala.concurrent.Await
import scala.concurrent.duration._

class A3P_KCETP_Model  @Inject()(
  implicit ws: WSClient,
  logUtil: LogUtil,
  JobLogUtil: JobLogUtil,
  SieauParametersDao: SieauParametersDao,
  IAEauCallUtil: IAEauCallUtil,
  genericMeasuresDao: GenericMeasuresDao,
  IAEauLearningDao: IAEauLearningDao,
  ManagementUnitsAUPDao: ManagementUnitsAUPDao,
) extends Producer {
  /**
   * Trains the KcETP model and replaces the stored hydrometry learning keyed (hydrometry, 0, 0)
   * with the new learning ID. Returns true once the learning is created.
   */
  def calculateKcETP_APP(user: String, simulationDate: org.joda.time.DateTime, logCode: String)(implicit jobExecutionId: Long): Boolean = {
    try {
      implicit val parameters: Seq[SieauParameters] = this.SieauParametersDao.getAll(Some("A3P"))
      
      // The node IDs in overrideInputNodes are listed in the same order as the inputs: 28 with
      // parameter.csv, then 21 with param.csv.
      val parametersAD_ID = 28
      val parameterCSV = getParameterCSV(parametersAD_ID)
      
      val paramAD_ID = 21
      val paramCSV = getParamCSV(paramAD_ID)

      JobLogUtil.log(jobExecutionId, JobState.INFO, "Lancement de la chaine A3P KcETP APP...", "")
      
      
      val input = Json.obj(
        "overrideInputNodes" -> Json.toJson(Seq(parametersAD_ID, paramAD_ID)),
        "outputsToTake" -> Json.toJson(Seq(-1)),
        "inputs" -> Json.toJson(Seq(parameterCSV, paramCSV).toList),
        "chainParameters" -> JsArray()
      )

      // Asynchronous call that asks for output -1 and passes a timeout value of 60000.
      val results = this.IAEauCallUtil.callIAEauAsync(
        "A3P_KCETP_APP", input, "A3P", logCode, Some(jobExecutionId), user, None, List(SieauWantedAquasysData(0,-1)), Some(60000)
      )
      
      val newLearnAd = getAquasysData(results, -1)
      // A result without a learningId throws here; the outer catch turns that into a false return.
      val newLearn = IAEauLearning(0, Some(StationTypeUtil.StationTypeCode(StationTypeUtil.HYDROMETRY)), Some("KCETP"), newLearnAd.learningId.getOrElse(throw new Exception("Unable to get learning ID from ARIMA_LEARN results")), new org.joda.time.DateTime, None, Some(user), 1, None, 0)
      
      // Any Throwable from the delete is discarded, so createLearning still runs when the old
      // learning cannot be removed.
      try {this.IAEauLearningDao.deleteLearning(StationTypeUtil.StationTypeCode(StationTypeUtil.HYDROMETRY), 0, 0)} catch { case _: Throwable => }
      
      this.IAEauLearningDao.createLearning(newLearn)
    
      true
    } catch {
      case e: Throwable => e.printStackTrace()
        JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "", "")
        logUtil.printError(e)
        false
    }
  }


  /**
   * Runs the SPI/SPEI chain synchronously and overwrites measure type 5 of management unit 18 with
   * one text measure per result row.
   */
  def calculateSPI_SPEI(user: String, simulationDate: org.joda.time.DateTime, logCode: String)(implicit jobExecutionId: Long): Boolean = {
    try {
      implicit val parameters: Seq[SieauParameters] = this.SieauParametersDao.getAll(Some("A3P"))

      val CODE_UG_AUBANCE = 18;
      
      // The setting A3P_drought_calculation defaults to "spei". Any other value selects SPI: for
      // example "spi" gives false, so the request takes output 8 and reads Interpretation_SPI.csv.
      val isSPEI = getParameterStr("drought_calculation", "spei") == "spei"
      
      val parameterAD_ID = 4
      val parameterCSV = getParameterCSV(parameterAD_ID)

      JobLogUtil.log(jobExecutionId, JobState.INFO, "Lancement de la chaine SPI/SPEI...", "")

      val input = Json.obj(
        "overrideInputNodes" -> Json.toJson(Seq(5)),
        "outputsToTake" -> Json.toJson(Seq(if (isSPEI) 7 else 8)),
        "inputs" -> Json.toJson(Seq(parameterCSV).toList),
        "chainParameters" -> JsArray()
      )

      val results = this.IAEauCallUtil.callIAEauSync(
        "SPI-SPEI", input, "A3P", logCode, user, None)
      
      // Each row keeps only its second column (index 1) as the measure text. A row with fewer than
      // two values throws and makes the method return false.
      val data = getAquasysData(results, if (isSPEI) "Interpretation_SPEI.csv" else "Interpretation_SPI.csv")
                  .data
                  .map(value => GenericMeasure(OBJECT_UG, CODE_UG_AUBANCE, 5, text = value(1).text))
      
      JobLogUtil.log(jobExecutionId, JobState.INFO, data.length + " measures fetched. Saving to DB...", "")
      
      val res = this.genericMeasuresDao.setMeasures(OBJECT_UG, CODE_UG_AUBANCE, 5, data)
      
      // res is whatever setMeasures returned, logged as the saved count.
      JobLogUtil.log(jobExecutionId, JobState.SUCCESS, res + " measures saved with success.", "")
    
      true
    } catch {
      case e: Throwable => e.printStackTrace()
        JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "", "")
        logUtil.printError(e)
        false
    }
  }


  /**
   * Applies the learning stored by calculateKcETP_APP to current data and saves the resulting
   * indicators for management unit 18.
   */
  def calculateKcETP_RUN(user: String, simulationDate: org.joda.time.DateTime, logCode: String)(implicit jobExecutionId: Long): Boolean = {
    try {
      implicit val parameters: Seq[SieauParameters] = this.SieauParametersDao.getAll(Some("A3P"))

      // This local value hides the simulationDate parameter, so volumes are read from 1 January
      // 2025 up to the moment the method runs.
      val simulationDate = new org.joda.time.DateTime
      val CODE_UG_AUBANCE = 18;
      // Throws when no learning is stored under (hydrometry, 0, 0), so RUN fails until APP has
      // completed.
      val learning = this.IAEauLearningDao.getLearning(StationTypeUtil.StationTypeCode(StationTypeUtil.HYDROMETRY), 0, 0).getOrElse(throw new Exception("Learning not found"))
      
      val paramAD_ID = 5
      val paramCSV = getParamCSV(paramAD_ID)

      // Builds a single-row donnees_externes.csv from two values. The first is the real consumed
      // volume of the unit whose idUge contains "18". The second is that unit's AUP. Either one
      // missing throws, and .head throws if no AUP row exists.
      val donnees_externesCSV = AquasysData(
        9, Some(1),
        List(
          AquasysDataColumn(1, "volume_preleve_reel", "number"),
          AquasysDataColumn(2, "volume_prelevable", "number"),
        ),
        Some("donnees_externes.csv"),
        data = List(List(
          IAVal(getVolumesReal("consumed", new org.joda.time.DateTime(2025, 1, 1, 0, 0, 0, 0), simulationDate).find(_.idUge.contains(CODE_UG_AUBANCE.toString)).flatMap(_.volume).getOrElse(throw new Exception("Volume réel non défini"))),
          IAVal(this.ManagementUnitsAUPDao.getManagementUnitAUP(CODE_UG_AUBANCE).head.aup.getOrElse(throw new Exception("Volume prélevable non défini")))
        ))
      )
      
      JobLogUtil.log(jobExecutionId, JobState.INFO, "Lancement de la chaine A3P KcETP RUN...", "")
      
      val input = Json.obj(
        "overrideInputNodes" -> Json.toJson(Seq(6, 16)),
        "outputsToTake" -> Json.toJson(Seq(12)),
        "inputs" -> Json.toJson(Seq(paramCSV, donnees_externesCSV).toList),
        "chainParameters" -> JsArray()
      )

      // Passes the stored learning's apprentissageId so the chain runs against that learning.
      val results = this.IAEauCallUtil.callIAEauAsync(
        "A3P_KCETP_RUN", input, "A3P", logCode, Some(jobExecutionId), user, Some(learning.apprentissageId), List(SieauWantedAquasysData(17,12)), Some(60000)
      )
      
      // Columns 2, 3 and 4 of each indicator row become value, value2 and value3; a row shorter
      // than five columns throws.
      val data = getAquasysData(results, "indicateurs_synthetiques.csv")
                  .data
                  .map(value => 
                    GenericMeasure(OBJECT_UG, CODE_UG_AUBANCE, MEASURE_TYPE_A3P_INDICATORS, 
                      value = value(2).value, value2 = value(3).value, value3 = value(4).value
                    )
                  )
      
      JobLogUtil.log(jobExecutionId, JobState.INFO, data.length + " measures fetched. Saving to DB...", "")
      
      val res = this.genericMeasuresDao.setMeasures(OBJECT_UG, CODE_UG_AUBANCE, MEASURE_TYPE_A3P_INDICATORS, data)
      
      JobLogUtil.log(jobExecutionId, JobState.SUCCESS, res + " measures saved with success.", "")
    
      true
    } catch {
      case e: Throwable => e.printStackTrace()
        JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "", "")
        logUtil.printError(e)
        false
    }
  }

  /**
   * Settings are stored with an "A3P_" prefix. For example, getParameterInt("nb_mois", 3) looks up
   * "A3P_nb_mois" and returns 3 when it is absent or unparsable as an Int.
   */
  def getParameterInt(field: String, default: Int)(implicit parameters: Seq[SieauParameters]): Int = {
    fr.aquasys.utils.SettingUtil.getSIEauSettingInt(parameters, "A3P_" + field).getOrElse(default)
  }
  
  def getParameterDouble(field: String, default: Double)(implicit parameters: Seq[SieauParameters]): Double = {
    fr.aquasys.utils.SettingUtil.getSIEauSettingDouble(parameters, "A3P_" + field).getOrElse(default)
  }
  
  def getParameterStr(field: String, default: String)(implicit parameters: Seq[SieauParameters]): String = {
    fr.aquasys.utils.SettingUtil.getSIEauSetting(parameters, "A3P_" + field).getOrElse(default)
  }
  
  /**
   * Shape of one element in the RPC reply of getVolumesReal; the implicit Format below is what
   * lets sendRPC decode the reply into this type.
   */
  case class VolumeManagementUnit(idUge: Option[String], nameUge: Option[String], idSubUge: Option[String], nameSubUge: Option[String], volume: Option[Double], tanks: Option[Double] = None)
  implicit val volumesSurveysFormat: Format[VolumeManagementUnit] = Jsonx.formatCaseClass[VolumeManagementUnit]
  /**
   * Blocks the calling thread for up to 2 minutes. A timeout makes Await.result throw, which the
   * caller's catch turns into a false return.
   */
  def getVolumesReal(volumeType: String, startDate: org.joda.time.DateTime, endDate: org.joda.time.DateTime) =
    Await.result(sendRPC[Seq[VolumeManagementUnit]](AgriRouting.AGRI_SURVEYS_VOLUMES_YEAR_READ,
      Json.obj("type" -> volumeType, "date" -> startDate.getMillis, "endDate" -> endDate.getMillis).toString), 2 minutes)
  
  /**
   * idAd only sets the node ID of the data block; column names and values are the same on every
   * call. Defaults are nb_mois = 3 and err_mode = "limit3".
   */
  def getParameterCSV(idAd: Int)(implicit parameters: Seq[SieauParameters]): AquasysData = {
    AquasysData(
      idAd, Some(1),
      List(
        AquasysDataColumn(1, "nb_mois", "integer"),
        AquasysDataColumn(2, "err_mode", "text"),
      ),
      Some("parameter.csv"),
      data = List(List(
        IAVal(getParameterInt("nb_mois", 3)),
        IAVal(getParameterStr("err_mode", "limit3")),
      ))
    )
  }
  
  /**
   * Builds param.csv from five settings with defaults nb_annee = 30, drought_calculation = "spei",
   * quantile_calculation = 0.2, mode = "drought" and day_format = "julian". drought_calculation
   * here is the same setting that calculateSPI_SPEI reads to choose between SPEI and SPI.
   */
  def getParamCSV(idAd: Int)(implicit parameters: Seq[SieauParameters]): AquasysData = {
    AquasysData(
      idAd, Some(1),
      List(
        AquasysDataColumn(1, "nb_annee", "integer"),
        AquasysDataColumn(2, "drought_calculation", "text"),
        AquasysDataColumn(3, "quantile_calculation", "number"),
        AquasysDataColumn(4, "mode", "text"),
        AquasysDataColumn(5, "day_format", "text"),
      ),
      Some("param.csv"),
      data = List(List(
        IAVal(getParameterInt("nb_annee", 30)),
        IAVal(getParameterStr("drought_calculation", "spei")),
        IAVal(getParameterDouble("quantile_calculation", 0.2)),
        IAVal(getParameterStr("mode", "drought")),
        IAVal(getParameterStr("day_format", "julian")),
      ))
    )
  }
  
}
