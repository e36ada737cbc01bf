// Replaces the fr.aquasys library: pluviometers (table pluviometers) and their measures (table chroniques_pluvio).
package fr.aquasys.daeau.pluviometry.itf

import anorm._
import fr.aquasys.daeau.pluviometry.model.chronic.PluvioChronicMeasure
import fr.aquasys.daeau.station.domain.MeasuresParams
import fr.aquasys.utils.MeasuresSql
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

class PluvioChronicDao @Inject()(implicit db: Database) {
  def getMeasures(params: MeasuresParams): Seq[PluvioChronicMeasure] = db.withConnection { implicit c =>
    MeasuresSql.between("chroniques_pluvio", "codepluviometre", "datemesure", Seq("valeurmesure"), params)
      .as((SqlParser.get[DateTime](1) ~ SqlParser.get[Option[Double]](2)).map { case d ~ v => PluvioChronicMeasure(d, v) }.*)
  }
}

case class Pluviometer(id: Int, code: String)

class PluviometerDao @Inject()(implicit db: Database) {
  def get(code: String): Option[Pluviometer] = db.withConnection { implicit c =>
    SQL"SELECT id, code FROM pluviometers WHERE code = $code".as(Macro.namedParser[Pluviometer].singleOpt)
  }
}
