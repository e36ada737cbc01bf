/*
 * Picks one of five calculations from the command-line arguments and runs it, then exits. Code 1
 * means bad arguments, a thrown error or a Boolean false result, and code 0 means anything else.
 * The database, the HTTP client, the actor system and the data access objects are lazy implicits,
 * so a run creates only the ones that its calculation touches. The test classes import these same
 * implicits and reach the database through Main.db.
 */
package Alerting

import Alerting.controllers.calcul.a3p.A3P_KCETP_Model
import Alerting.controllers.calcul.hydratec.HydratecModel
import Alerting.controllers.calcul.scikitLearnGeneric.ScikitLearnCamelsModel
import akka.actor.ActorSystem
import akka.stream.Materializer
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.hydrometry.chronic.HydroChronicDao
import fr.aquasys.daeau.iaeau.IAEauCallUtil
import fr.aquasys.daeau.iaeau.dao.{GenericMeasuresDao, IAEauModelDao, PredMeasuresDao}
import fr.aquasys.daeau.iaeau.iaeauLearning.IAEauLearningDao
import fr.aquasys.daeau.iaeau.model.IAEauModel
import fr.aquasys.daeau.piezometry.itf.PiezometerMeasureDao
import fr.aquasys.daeau.pluviometry.itf.{PluvioChronicDao, PluviometerDao}
import fr.aquasys.daeau.referentials.managementUnits.itf.ManagementUnitsAUPDao
import fr.aquasys.daeau.station.itf.DataTypeDao
import fr.aquasys.daeau.station.links.pointprel.PointPrelDao
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.rpc.ImportRPC
import fr.aquasys.utils.JobLogUtil
import org.joda.time.DateTime
import play.api.db.{Database, Databases}
import play.api.libs.ws.WSClient
import play.api.libs.ws.ahc.AhcWSClient

import scala.util.Try

/**
 * Starts one calculation. The database is read from DB_URL, DB_USER and DB_PASSWORD.
 */
object Main {
  /**
   * The pool is built on first use from the three environment variables, with local defaults when
   * they are unset.
   */
  implicit lazy val db: Database = Databases("org.postgresql.Driver",
    sys.env.getOrElse("DB_URL", "jdbc:postgresql://localhost:5432/aquasys"), config = Map(
      "username" -> sys.env.getOrElse("DB_USER", "aquasys"), "password" -> sys.env.getOrElse("DB_PASSWORD", "aquasys")))
  implicit lazy val system: ActorSystem = ActorSystem("calcul")
  /**
   * Forcing ws also forces the actor system, because the Materializer is made from it.
   */
  implicit lazy val ws: WSClient = AhcWSClient()(Materializer(system))
  implicit lazy val logUtil: LogUtil = new LogUtil
  implicit lazy val jobLogUtil: JobLogUtil = new JobLogUtil
  implicit lazy val sieauParametersDao: SieauParametersDao = new SieauParametersDao
  implicit lazy val hydroChronicDao: HydroChronicDao = new HydroChronicDao
  implicit lazy val piezometerMeasureDao: PiezometerMeasureDao = new PiezometerMeasureDao
  implicit lazy val pluvioChronicDao: PluvioChronicDao = new PluvioChronicDao
  implicit lazy val pluviometerDao: PluviometerDao = new PluviometerDao
  implicit lazy val dataTypeDao: DataTypeDao = new DataTypeDao
  implicit lazy val pointPrelDao: PointPrelDao = new PointPrelDao
  implicit lazy val iaeauModelDao: IAEauModelDao = new IAEauModelDao
  implicit lazy val predMeasuresDao: PredMeasuresDao = new PredMeasuresDao
  implicit lazy val genericMeasuresDao: GenericMeasuresDao = new GenericMeasuresDao
  implicit lazy val iaeauLearningDao: IAEauLearningDao = new IAEauLearningDao
  implicit lazy val managementUnitsAUPDao: ManagementUnitsAUPDao = new ManagementUnitsAUPDao
  implicit lazy val iaeauCallUtil: IAEauCallUtil = new IAEauCallUtil
  implicit lazy val importRPC: ImportRPC = new ImportRPC

  /**
   * These extractors parse and validate an argument in one pattern step. "12" matches I(12), but
   * "abc" fails, which makes the whole pattern fall through to the usage message.
   */
  private object I { def unapply(s: String): Option[Int] = s.toIntOption }
  private object L { def unapply(s: String): Option[Long] = s.toLongOption }
  private object D { def unapply(s: String): Option[DateTime] = Try(new DateTime(s)).toOption }

  /**
   * The model is looked up inside the thunk, so a missing id throws under the try in main and ends
   * with exit 1.
   */
  def model(idModel: Int): IAEauModel = iaeauModelDao.get(idModel).getOrElse(throw new Exception(s"Model $idModel not found"))

  def main(args: Array[String]): Unit = {
    // Each case only builds a thunk, so nothing runs until the arguments have matched. Camels
    // takes the user before the date. The A3P runs get the job execution id as a separate
    // parameter list, while the others get it as Some(je).
    val calculation: Option[() => Any] = args.toList match {
      case List("hydratec", I(id), code, D(date), L(je)) =>
        Some(() => new HydratecModel().calculateHydratec(model(id), "hydratec", code, date, Some(je)))
      case List("camels", I(id), code, user, D(date), L(je)) =>
        Some(() => new ScikitLearnCamelsModel().calculateScikitLearnCamels(model(id), "camels", code, Some(je), user, date))
      case List("a3p-kcetp-app", user, D(date), L(je)) => Some(() => new A3P_KCETP_Model().calculateKcETP_APP(user, date, "a3p")(je))
      case List("a3p-spi-spei", user, D(date), L(je)) => Some(() => new A3P_KCETP_Model().calculateSPI_SPEI(user, date, "a3p")(je))
      case List("a3p-kcetp-run", user, D(date), L(je)) => Some(() => new A3P_KCETP_Model().calculateKcETP_RUN(user, date, "a3p")(je))
      case _ => None
    }
    calculation match {
      case None =>
        System.err.println("""usage: hydratec <idModel> <stationCode> <simulationDate> <jobExecutionId>
                             |       camels <idModel> <stationCode> <user> <simulationDate> <jobExecutionId>
                             |       a3p-kcetp-app|a3p-spi-spei|a3p-kcetp-run <user> <simulationDate> <jobExecutionId>
                             |dates as 2025-03-10T08:00""".stripMargin)
        // Bad arguments stop here, before any thunk runs.
        sys.exit(1)
      case Some(run) =>
        // the exit ends the connections, the WS client and the actor system, which only the A3P runs create
        val result = try run() catch { case e: Throwable => e.printStackTrace(); false }
        // result is Any, so only a Boolean false counts as failure. A Unit, a Seq or true gives 0;
        // for example, Nil == false is false.
        sys.exit(if (result == false) 1 else 0)
    }
  }
}
