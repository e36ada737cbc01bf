// Replaces the fr.aquasys library: the application settings, table sieau_parameters.
package fr.aquasys.daeau.administration.itf

import anorm._
import fr.aquasys.daeau.administration.model.SieauParameters
import javax.inject.Inject
import play.api.db.Database

class SieauParametersDao @Inject()(implicit db: Database) {
  /** The settings whose name starts with the module, all of them with None. */
  def getAll(module: Option[String]): Seq[SieauParameters] = db.withConnection { implicit c =>
    SQL"SELECT * FROM sieau_parameters WHERE parameter LIKE ${module.getOrElse("") + "%"}".as(Macro.namedParser[SieauParameters].*)
  }
}
