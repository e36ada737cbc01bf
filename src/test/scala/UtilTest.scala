/*
 * Tests the util helpers. Aqua6boUtil reads from a local HTTP server, ResponseUtil builds error
 * bodies, CommonReadUtil reads JSON fields, and IAEauUtils finds chain data, anchors predictions
 * on real measures and counts horizons.
 */
import java.net.InetSocketAddress

import Alerting.Main
import Alerting.Main._
import com.sun.net.httpserver.HttpServer
import fr.aquasys.daeau.iaeau.model.{AquasysData, IAEauModel, PredMeasure}
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.Json
import util.{Aqua6boUtil, CommonReadUtil, IAEauUtils, ResponseUtil}

class UtilTest {
  @Test def aqua6boDataIsReadWithTheTokenAndQuery(): Unit = {
    // Port 0 lets the system choose a free port, which the overridden AQUA6BO_URL then points at.
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/data/", exchange => {
      val uri = exchange.getRequestURI
      // The handler echoes path, query and Authorization header as JSON. A path ending in "broken"
      // gets non-JSON, so getData returns None.
      val body = (if (uri.getPath.endsWith("broken")) "<html>" else Json.obj("path" -> uri.getPath, "query" -> uri.getQuery,
        "token" -> exchange.getRequestHeaders.getFirst("Authorization")).toString).getBytes
      exchange.sendResponseHeaders(200, body.length)
      exchange.getResponseBody.write(body)
      exchange.close()
    })
    server.start()
    val aqua6bo = new Aqua6boUtil() { override val AQUA6BO_URL: String = s"http://127.0.0.1:${server.getAddress.getPort}" }
    // The client must send the token test-token and the query in map order. The server is stopped
    // in finally even when an assertion fails.
    try {
      assertEquals(Some(Json.obj("path" -> "/data/stations", "query" -> "code=A1&year=2025", "token" -> "test-token")),
        aqua6bo.getData("stations", Map("code" -> "A1", "year" -> "2025")))
      assertEquals(None, aqua6bo.getData("broken"))
    } finally server.stop(0)
  }

  /**
   * Each body holds only the status code: 400, 404 and 403.
   */
  @Test def errorResponsesGiveTheirCode(): Unit = {
    val responses = new ResponseUtil()
    assertEquals(Seq("""{"error":400}""", """{"error":404}""", """{"error":403}"""),
      Seq(responses.badRequest("bad"), responses.notFound("none"), responses.notAuthorized("no")))
  }

  /**
   * idReads refuses the string "3", and codeReads refuses a missing field.
   */
  @Test def fieldsAreReadOrRefused(): Unit = {
    val json = Json.obj("user" -> "admin", "id" -> 3, "code" -> "A1")
    assertEquals(("admin", 3, "A1"), (json.as(CommonReadUtil.userReads), json.as(CommonReadUtil.idReads), json.as(CommonReadUtil.codeReads)))
    assertTrue(Json.obj("id" -> "3").validate(CommonReadUtil.idReads).isError)
    assertTrue(Json.obj().validate(CommonReadUtil.codeReads).isError)
  }

  /**
   * A name lookup matches a part of the name, so "Interpretation" finds Interpretation_SPEI.csv. A
   * missing id or name throws, while the Option forms give None.
   */
  @Test def chainDataIsFoundByIdOrName(): Unit = {
    val data = Seq(AquasysData(7, name = Some("Interpretation_SPEI.csv")), AquasysData(-1))
    assertEquals(data.head, IAEauUtils.getAquasysData(data, "Interpretation"))
    assertEquals(data(1), IAEauUtils.getAquasysData(data, -1))
    assertEquals("Aquasys data not found with id : 8", assertThrows(classOf[Exception], () => IAEauUtils.getAquasysData(data, 8)).getMessage)
    assertThrows(classOf[Exception], () => IAEauUtils.getAquasysData(data, "output.csv"))
    assertEquals((Some(data.head), None, None), (IAEauUtils.getAquasysDataOption(data, 7), IAEauUtils.getAquasysDataOption(data, 8),
      IAEauUtils.getAquasysDataOption(data, "output.csv")))
  }

  /**
   * The expected gap 2.5 is 12.5 − 10.0, and it is taken from every value and bound: 14→11.5,
   * 12.5→10.0, 12→9.5, 13→10.5. Dates move to 06:00 and the input order is kept. A None first
   * value gives nothing. Station 51, which has no measures, stays unchanged.
   */
  @Test def predictionsAreAnchoredOnTheLastRealMeasure(): Unit = {
    TestDb.reset()
    TestDb.exec("INSERT INTO piezometry_measures VALUES (50, -1, '2025-03-10 06:00', 3.0, 10.0), (50, -1, '2025-03-12 06:00', 1.0, 1.0)")
    val piezometer = IAEauModel(1, 50, "piezometry", "CAMELS", typeId = -1)
    def predictions(idStation: Int, typeId: Int, first: Option[Double]) = Seq(3, 2).map(d => PredMeasure(idStation, typeId, new DateTime,
      new DateTime(2025, 3, 9 + d, 0, 0), if (d == 2) first else Some(14.0), "m", doubtMin = Some(12.0), doubtMax = Some(13.0)))

    val anchored = IAEauUtils.applyHackOnCalculatedMeasures(predictions(50, -1, Some(12.5)), piezometer)
    assertEquals(Seq((new DateTime(2025, 3, 12, 6, 0), Some(11.5), Some(9.5), Some(10.5), Some(2.5)), (new DateTime(2025, 3, 11, 6, 0),
      Some(10.0), Some(9.5), Some(10.5), Some(2.5))), anchored.map(m => (m.date, m.value, m.doubtMin, m.doubtMax, m.gap)))
    assertEquals(Seq(), IAEauUtils.applyHackOnCalculatedMeasures(predictions(50, -1, None), piezometer))
    val unanchored = predictions(51, -1, Some(12.5))
    assertEquals(unanchored, IAEauUtils.applyHackOnCalculatedMeasures(unanchored, piezometer))

    val last = TestDb.query("SELECT value FROM hydrometry_measures WHERE idstation = 10 AND date <= '2025-03-11'" +
      " ORDER BY date DESC LIMIT 1", anorm.SqlParser.double(1)).head
    // For hydrometry model 2, the gap is 12.5 minus station 10's last measure up to 11 March.
    assertEquals(12.5 - last, IAEauUtils.applyHackOnCalculatedMeasures(predictions(10, 4, Some(12.5)), Main.model(2)).head.gap.get, 1e-9)
  }

  /**
   * From 1 January to 15 March at 10:00 there are 2 whole months and 31+28+14 = 73 days. That
   * makes 73·24+10 = 1762 hours and 10 whole weeks.
   */
  @Test def horizonInEachMode(): Unit = {
    val (start, end) = (new DateTime(2025, 1, 1, 0, 0), new DateTime(2025, 3, 15, 10, 0))
    assertEquals(Seq(2, 73, 1762, 10), Seq("months", "days", "hours", "weeks").map(mode =>
      IAEauUtils.getHorizon(IAEauModel(1, 1, "hydrometry", "CAMELS", horizonMode = Some(mode)), start, end)))
  }
}
