/*
 * Runs HydratecModel with model 1 and station code A1 on the reset database. It checks the mode
 * change, the predictions stored per station and type, the dated lines of each mode's parameter
 * file, and the decoding of the chain's result blocks. It also checks the errors logged for
 * unknown codes and modes.
 */
import java.util.Base64

import Alerting.Main
import Alerting.Main._
import Alerting.controllers.calcul.hydratec.HydratecModel
import anorm.SqlParser._
import anorm.~
import fr.aquasys.daeau.iaeau.IAEauCallUtil
import fr.aquasys.daeau.iaeau.model.AquasysData
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeEach, Test}
import play.api.libs.json.JsObject

class HydratecModelTest {
  val date = new DateTime("2025-03-10T08:00")

  @BeforeEach def reset(): Unit = TestDb.reset()

  /**
   * Counts model 1's predictions per station and type, as (station, type, count) sorted by both.
   */
  def stored: List[(Int, Int, Int)] = TestDb.query("SELECT idstation, typeid, count(*)::int FROM pred_measures WHERE idmodel = 1 GROUP BY 1, 2 ORDER BY 1, 2",
    int(1) ~ int(2) ~ int(3) map { case a ~ b ~ c => (a, b, c) })

  /**
   * A CRUE_INI run rewrites the model's mode to CRUE and stores 13 rows for each of stations 10
   * and 11 in types 4 and 5. It also writes the summed rain of pluviometers 20 and 21 as one
   * type-7 value of pluviometer 30.
   */
  @Test def crueIniSwitchesToCrueAndStoresFlowsHeightsAndRfu(): Unit = {
    new HydratecModel().calculateHydratec(Main.model(1), "hydratec", "A1", date, Some(1L))
    assertTrue(Main.model(1).params.get.contains("\"mode\":\"CRUE\""))
    assertEquals(List((10, 4, 13), (10, 5, 13), (11, 4, 13), (11, 5, 13)), stored)
    val rain = TestDb.query("SELECT sum(valeurmesure) FROM chroniques_pluvio WHERE codepluviometre IN (20, 21)", double(1)).head
    assertEquals(List(rain), TestDb.query("SELECT valeurmesure FROM chroniques_pluvio WHERE codepluviometre = 30 AND typeid = 7", double(1)))
  }

  /**
   * At 08:35 each file rounds to the hour. Prepa ends at that day's midnight, and actu spans the
   * 24 hours up to 08:00. Ini uses mode 3 with reference and end both at 08:00. Crue ends 12 hours
   * on at 20:00 and restarts from the day before at 08:00.
   */
  @Test def parameterFileOfEachMode(): Unit = {
    val model = new HydratecModel()
    val at = new DateTime("2025-03-10T08:35")
    assertTrue(model.getParamFilePrepa(at).contains("[date_fin]  2025 03 10 00 00"))
    assertTrue(model.getParamFileActu(at).contains("[date_ref]  2025 03 09 08 00\n[date_fin]  2025 03 10 08 00"))
    assertTrue(model.getParamFileIni(at).contains("[computation_mode] 3\n\n[date_ref]  2025 03 10 08 00\n[date_fin]  2025 03 10 08 00"))
    assertTrue(model.getParamFileCrue(at).contains("[date_fin]  2025 03 10 20 00"))
    assertTrue(model.getParamFileCrue(at).contains("[date_rstart]  2025 03 09 08 00"))
  }

  @Test def resultBlocksAreDecodedUpToC6(): Unit = {
    def answering(flows: String): HydratecModel = {
      // The local implicit is taken over Main's. It answers flows (7) and heights (8) with the
      // same text and the RFU (9) with one alp_rfu line, each Base64-encoded as bytes.
      implicit val iaeauCallUtil: IAEauCallUtil = new IAEauCallUtil {
        override def callIAEau(chain: String, input: JsObject, name: String, logCode: String, je: Option[Long]): Seq[AquasysData] =
          Seq(7 -> flows, 8 -> flows, 9 -> "x;1\nalp_rfu;4.5").map { case (id, s) =>
            AquasysData(id, bytes = Some(Base64.getEncoder.encodeToString(s.getBytes("UTF-8")))) }
      }
      new HydratecModel()
    }
    // The mode is set to CRUE so that the run decodes these answers.
    TestDb.exec("UPDATE iaeau_models SET params = replace(params, 'CRUE_INI', 'CRUE')")
    // Block A1 has one dated line and C6 has two, so station 10 gets 1 row per type and station 11
    // gets 2. Station 11's type-5 diff runs 1, 2 in date order.
    answering("head\n'A1'\n2025-03-10 09:00;1.5\n'C6'\n2025-03-10 09:00;2.0\n2025-03-10 10:00;2.5\n")
      .calculateHydratec(Main.model(1), "hydratec", "A1", date, Some(1L))
    assertEquals(List((10, 4, 1), (10, 5, 1), (11, 4, 2), (11, 5, 2)), stored)
    assertEquals(List(1, 2), TestDb.query("SELECT diff FROM pred_measures WHERE idstation = 11 AND typeid = 5 ORDER BY date", int(1)))

    // B7 has no codification, which is logged as an error.
    val logs = TestDb.logsOf(answering("'B7'\n2025-03-10 09:00;1.0").calculateHydratec(Main.model(1), "hydratec", "A1", date, Some(1L)))
    assertTrue(logs.contains("ERROR [] Code not found in codifications : B7"))
  }

  /**
   * An unknown mode logs an ERROR and stores no prediction.
   */
  @Test def unknownModeLogsAnError(): Unit = {
    TestDb.exec("UPDATE iaeau_models SET params = replace(params, 'CRUE_INI', 'OTHER')")
    val logs = TestDb.logsOf(new HydratecModel().calculateHydratec(Main.model(1), "hydratec", "A1", date, Some(1L)))
    assertTrue(logs.contains("ERROR"))
    assertEquals(List(), stored)
  }
}
