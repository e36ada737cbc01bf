/*
 * Runs the three A3P calculations on a database that is reset before each test. It then reads the
 * stored learnings and generic measures back with anorm.
 */
import Alerting.Main._
import Alerting.controllers.calcul.a3p.A3P_KCETP_Model
import anorm.SqlParser._
import anorm.~
import fr.aquasys.daeau.administration.model.SieauParameters
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeEach, Test}

class A3PModelTest {
  /**
   * This fills the implicit parameter list of the calculate methods, which Main passes explicitly.
   */
  implicit val jobExecutionId: Long = 2L
  val a3p = new A3P_KCETP_Model()

  @BeforeEach def reset(): Unit = TestDb.reset()

  def learnings: List[String] = TestDb.query("SELECT apprentissageid FROM iaeau_learnings WHERE stationtypecode = 'HYDRO'", str(1))

  def texts: List[String] = TestDb.query("SELECT text FROM generic_measures WHERE objecttype = 'UG' AND code = 18 AND measuretype = 5", str(1))

  /**
   * A second learning run leaves exactly one HYDRO learning row, with a different id.
   */
  @Test def learningReplacesTheOldOne(): Unit = {
    assertTrue(a3p.calculateKcETP_APP("admin", new DateTime, "a3p"))
    val first = learnings
    assertTrue(a3p.calculateKcETP_APP("admin", new DateTime, "a3p"))
    assertEquals(1, learnings.size)
    assertNotEquals(first, learnings)
  }

  /**
   * By default the interpretation texts are SPEI. Setting A3P_drought_calculation to 'spi' makes
   * them start with "SPI ".
   */
  @Test def spiSpeiStoresTheInterpretationTexts(): Unit = {
    assertTrue(a3p.calculateSPI_SPEI("admin", new DateTime, "a3p"))
    assertEquals(6, texts.size)
    assertTrue(texts.forall(_.startsWith("SPEI")))
    TestDb.exec("UPDATE sieau_parameters SET value = 'spi' WHERE parameter = 'A3P_drought_calculation'")
    assertTrue(a3p.calculateSPI_SPEI("admin", new DateTime, "a3p"))
    assertTrue(texts.forall(_.startsWith("SPI ")))
  }

  /**
   * RUN returns false until APP has stored a learning. After APP, RUN stores 30000, 50000 and
   * their ratio 0.6 as value, value2 and value3.
   */
  @Test def runStoresTheIndicatorsFromTheVolumes(): Unit = {
    assertFalse(a3p.calculateKcETP_RUN("admin", new DateTime, "a3p"))
    a3p.calculateKcETP_APP("admin", new DateTime, "a3p")
    assertTrue(a3p.calculateKcETP_RUN("admin", new DateTime, "a3p"))
    assertEquals(List((30000.0, 50000.0, 0.6)), TestDb.query("SELECT value, value2, value3 FROM generic_measures WHERE measuretype = 6",
      double(1) ~ double(2) ~ double(3) map { case a ~ b ~ c => (a, b, c) }))
  }

  /**
   * Each CSV row is read as its numeric value, or its text when it has none. Row 28 pairs the
   * A3P_nb_mois value 6.0 with "limit3". Row 21 gives 30.0, "spei", 0.2, "drought" and "julian".
   */
  @Test def settingsArePrefixedWithDefaults(): Unit = {
    implicit val parameters: Seq[SieauParameters] = Seq(SieauParameters("A3P_nb_mois", Some("6")), SieauParameters("nb_annee", Some("10")),
      SieauParameters("A3P_quantile_calculation", Some("high")))
    assertEquals(Seq(6.0, "limit3"), a3p.getParameterCSV(28).data.head.map(v => v.value.getOrElse(v.text.get)))
    assertEquals(Seq(30.0, "spei", 0.2, "drought", "julian"), a3p.getParamCSV(21).data.head.map(v => v.value.getOrElse(v.text.get)))
  }
}
