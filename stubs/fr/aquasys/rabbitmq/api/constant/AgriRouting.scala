// Replaces the fr.aquasys library: the routing keys of the agri services.
package fr.aquasys.rabbitmq.api.constant

object AgriRouting {
  val AGRI_SURVEYS_VOLUMES_YEAR_READ = "agri.surveys.volumes.year.read"
}
