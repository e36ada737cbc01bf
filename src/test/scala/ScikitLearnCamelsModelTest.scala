/*
 * Tests ScikitLearnCamelsModel with model 2, station code A1 and job id 3. It checks the stored
 * forecast and its bands, each way a run is stopped, and the helpers that fill gaps, build
 * weighted daily means and pressures, and count series.
 */
import Alerting.Main
import Alerting.Main._
import Alerting.controllers.calcul.scikitLearnGeneric.ScikitLearnCamelsModel
import anorm.SqlParser._
import anorm.~
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeEach, Test}

class ScikitLearnCamelsModelTest {
  val camels = new ScikitLearnCamelsModel()
  val date = new DateTime("2025-03-10T08:00")
  val day = new DateTime("2025-02-01T00:00")

  @BeforeEach def reset(): Unit = TestDb.reset()

  /**
   * The run stores 8 rows without a scenario and 7 for each of the 50 % and 90 % bands. Every
   * unscenario value equals station 10's last measure.
   */
  @Test def runStoresPredictionsAndBandsAnchoredOnTheLastMeasure(): Unit = {
    camels.calculateScikitLearnCamels(Main.model(2), "camels", "A1", Some(3L), "admin", date)
    val stored = TestDb.query("SELECT coalesce(scenario, ''), count(*)::int FROM pred_measures WHERE idmodel = 2 GROUP BY 1 ORDER BY 1",
      str(1) ~ int(2) map { case a ~ b => (a, b) })
    assertEquals(List(("", 8), ("Intervalle de confiance 50 %", 7), ("Intervalle de confiance 90 %", 7)), stored)
    val last = TestDb.query("SELECT value FROM hydrometry_measures WHERE idstation = 10 ORDER BY date DESC LIMIT 1", double(1)).head
    TestDb.query("SELECT value FROM pred_measures WHERE idmodel = 2 AND scenario IS NULL", double(1)).foreach(assertEquals(last, _, 1e-9))
    // The model holds the flow that it was sent, the last day's maximum 1.30, which is 0.08 below the last measure
    TestDb.query("SELECT gap FROM pred_measures WHERE idmodel = 2", double(1)).foreach(assertEquals(-0.08, _, 1e-9))
  }

  /**
   * Model 4 has no coordinates. An empty code throws "Pas de learn pour le moment !". Params
   * holding only coords fail validation, which is logged and returns Nil. A missing job execution
   * id throws.
   */
  @Test def modelErrorsStopTheRun(): Unit = {
    assertEquals("Coordinates not defined for this station", assertThrows(classOf[Exception],
      () => camels.calculateScikitLearnCamels(Main.model(4), "camels", "A1", Some(3L), "admin", date)).getMessage)
    assertEquals("Pas de learn pour le moment !", assertThrows(classOf[Exception],
      () => camels.calculateScikitLearnCamels(Main.model(2), "camels", "", Some(3L), "admin", date)).getMessage)
    TestDb.exec("UPDATE iaeau_models SET params = '{\"coords\":[1,2]}' WHERE idmodel = 2")
    assertTrue(TestDb.logsOf(assertEquals(Nil, camels.calculateScikitLearnCamels(Main.model(2), "camels", "A1", Some(3L), "admin", date)))
      .contains("ERROR [camels] cant validate scikit Learn camels model parameters"))
    assertThrows(classOf[Exception], () => camels.calculateScikitLearnCamels(Main.model(2), "camels", "A1", None, "admin", date))
  }

  /**
   * From day to three days and five hours later with no rows, there is one row per whole day:
   * three dates in millis, each with the fill value 2.0. The partial fourth day gets none.
   */
  @Test def gapsAreFilledDayByDay(): Unit = {
    val rows = camels.comblLacune(day, day.plusDays(3).plusHours(5), Seq(), 2.0)
    assertEquals(Seq(day, day.plusDays(1), day.plusDays(2)).map(d => Seq(Some(d.getMillis.toDouble), Some(2.0))), rows.map(_.map(_.value)))
  }

  /**
   * The day's mean weighs 901's 10 by 0.25 and 902's 20 by 0.75: 2.5 + 15 = 17.5. The value 50 at
   * the next midnight adds no row.
   */
  @Test def dailyMeansAreWeighted(): Unit = {
    TestDb.exec("INSERT INTO chroniques_pluvio VALUES (901, 1, 99, '2025-02-01 06:00', 10), (902, 1, 99, '2025-02-01 12:00', 20), " +
      "(901, 1, 99, '2025-02-02 00:00', 50), (901, 2, 98, '2025-02-01 00:00', 20), (901, 2, 98, '2025-02-02 00:00', -5)")
    assertEquals(Seq(Seq(day.getMillis.toDouble, 17.5)),
      camels.getMeanValue(Seq((901, 1, 0.25), (902, 1, 0.75)), 99, day, day.plusDays(1)).map(_.map(_.value.get)))
    val pressures = camels.getMeanValuePressure(Seq((901, 2, 1.0)), 98, day, day.plusDays(2)).map(_(1).value.get)
    // The expected 2.338 equals 0.61078·exp(17.27·20/(20+237.3)) = 0.61078·3.828.
    assertEquals(2.338, pressures.head, 0.001)
    assertEquals(0.61078 * math.exp(21.875 * -5 / 260.5), pressures(1), 1e-9)
  }

  /**
   * Series 1 has 55 rows, the last at midnight on 10 March. Series 77 has none, so it counts 0
   * with no date.
   */
  @Test def seriesWithNoRowsCountZero(): Unit = {
    assertEquals(Seq((101, 1, 1, 55, Some(new DateTime("2025-03-10T00:00"))), (101, 1, 77, 0, None)),
      camels.getStats(Seq((101, 1, 1), (101, 1, 77))))
  }
}
