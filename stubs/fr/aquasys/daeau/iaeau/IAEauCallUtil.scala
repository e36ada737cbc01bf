// Stand-in of the AI chain service, whose chains run models on other machines that can't be had here: each chain's
// results are computed plainly from the request that the caller built (inputs, chainParameters, outputsToTake).
package fr.aquasys.daeau.iaeau

import java.nio.charset.StandardCharsets.UTF_8
import java.util.{Base64, UUID}

import fr.aquasys.daeau.iaeau.model._
import javax.inject.Inject
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import play.api.libs.json._

class IAEauCallUtil @Inject()() {
  val FLOW_PER_HEIGHT = 2.5
  private val parameterDate = DateTimeFormat.forPattern("yyyy MM dd HH mm")

  def callIAEau(chain: String, input: JsObject, name: String, logCode: String, jobExecutionId: Option[Long]): Seq[AquasysData] =
    call(chain, input, Seq())

  def callIAEauSync(chain: String, input: JsObject, name: String, logCode: String, user: String,
                    learningId: Option[String]): Seq[AquasysData] = call(chain, input, Seq())

  def callIAEauAsync(chain: String, input: JsObject, name: String, logCode: String, jobExecutionId: Option[Long], user: String,
                     learningId: Option[String], wanted: Seq[SieauWantedAquasysData], timeout: Option[Int]): Seq[AquasysData] =
    call(chain, input, wanted)

  private def call(chain: String, input: JsObject, wanted: Seq[SieauWantedAquasysData]): Seq[AquasysData] = {
    val inputs = (input \ "inputs").as[Seq[AquasysData]]
    def named(name: String) = inputs.find(_.name.contains(name)).get
    def file(name: String) = new String(Base64.getDecoder.decode(named(name).bytes.get), UTF_8)
    def learning = AquasysData(-1, learningId = Some(UUID.randomUUID.toString))
    chain match {
      case "HYDRATEC" => hydratec(file("A13.plu"), file("limni.csv"), file("parametrage.dat"))
      case "A3P_KCETP_APP" => Seq(learning)
      case "SPI-SPEI" =>
        val Seq(months, errMode) = named("parameter.csv").data.head
        val (id, index) = if ((input \ "outputsToTake").as[Seq[Int]].contains(7)) (7, "SPEI") else (8, "SPI")
        Seq(AquasysData(id, name = Some(s"Interpretation_$index.csv"), data = (1 to months.value.get.toInt).map(month =>
          Seq(IAVal(month), IAVal(s"$index sur $month mois, erreur ${errMode.text.get}")))))
      case "A3P_KCETP_RUN" =>
        val Seq(real, allowed) = named("donnees_externes.csv").data.head.map(_.value.get)
        Seq(AquasysData(12, name = Some("indicateurs_synthetiques.csv"), data = Seq(Seq(IAVal(new DateTime().getMillis),
          IAVal("volume réel / volume prélevable"), IAVal(real), IAVal(allowed), IAVal(real / allowed)))))
      case "POND_CAMELS" =>
        val point = Json.parse(inputs.head.parameters.get) \ "config_url"
        // The cells of the 8 km grid under an 8 km square centred on the point, weighted by the km² that they share
        def cells(c: Double) = (math.floor((c - 4000) / 8000).toInt to math.floor((c + 4000) / 8000).toInt)
          .map(i => (i, (math.min(c + 4000, (i + 1) * 8000.0) - math.max(c - 4000, i * 8000.0)) / 1000)).filter(_._2 > 0)
        Seq(AquasysData(7, name = Some("ponderations.csv"), data =
          for ((i, dx) <- cells((point \ "X").as[Double]); (j, dy) <- cells((point \ "Y").as[Double]))
            yield Seq(IAVal(s"${i}_$j"), IAVal(i), IAVal(j), IAVal(dx * dy / 64), IAVal(dx * dy))))
      case "APP_CAMELS" =>
        val horizon = (input \ "chainParameters").as[Seq[ChainParameter]].find(_.name == "SCIKIT_LEARN_HORIZON").get.value.toInt
        val Seq(lastDate, last) = named("Q_Obs").data.last.map(_.value.get)
        // The last observed value held, with bands widening with the day and the level: lower and
        // upper at 2 and 3, then upper and lower of 99 % down to 50 %
        val output = (1 to horizon).map { day =>
          def spread(level: Int) = math.abs(last) * level / 100 * day / horizon / 2
          Seq(new DateTime(lastDate.toLong).plusDays(day).getMillis.toDouble, last, last - spread(100), last + spread(100)) ++
            Seq(99, 95, 90, 80, 70, 60, 50).flatMap(level => Seq(last + spread(level), last - spread(level)))
        }
        AquasysData(14, name = Some("output.csv"), data = output.map(_.map(v => IAVal(v)))) +:
          wanted.find(w => w.dataId == -1 && w.learning.contains(true)).map(_ => learning).toSeq
      case _ => throw new Exception(s"Unknown chain $chain")
    }
  }

  /**
   * The flow (7), height (8) and RFU (9) files: each station block of limni.csv keeps its last height for each hour from
   * [date_deb_sor] to [date_fin] of parametrage.dat, the flow is that height by FLOW_PER_HEIGHT, the RFU the rain of A13.plu.
   */
  private def hydratec(rain: String, heights: String, parameters: String): Seq[AquasysData] = {
    def date(key: String) =
      parameterDate.parseDateTime(parameters.linesIterator.find(_.startsWith(s"[$key]")).get.drop(key.length + 2).trim)
    val last = date("date_fin")
    val hours = Iterator.iterate(date("date_deb_sor"))(_.plusHours(1)).takeWhile(!_.isAfter(last)).toSeq
    val stations = heights.split("\n(?=')").map(_.trim).filter(_.startsWith("'")).map { block =>
      val lines = block.linesIterator.toSeq
      (lines.head, lines.tail.filter(_.contains(';')).lastOption.map(_.split(';')(1).trim.toDouble))
    }
    def result(id: Int, name: String, value: Double => Double) = encoded(id, name, stations.map { case (code, height) =>
      (code +: height.toSeq.flatMap(h => hours.map(d => d.toString("yyyy-MM-dd HH:mm") + ";" + value(h)))).mkString("\n")
    }.mkString("\n"))
    val totalRain = rain.linesIterator.filter(_.contains(';')).map(_.split(';')(1).trim.toDouble).sum
    Seq(result(7, "deb.csv", _ * FLOW_PER_HEIGHT), result(8, "lim.csv", h => h), encoded(9, "rfu.csv", s"alp_rfu;$totalRain"))
  }

  private def encoded(id: Int, name: String, content: String) =
    AquasysData(id, name = Some(name), bytes = Some(Base64.getEncoder.encodeToString(content.getBytes(UTF_8))))
}
