// Replaces the fr.aquasys library: one setting of the application.
package fr.aquasys.daeau.administration.model

case class SieauParameters(parameter: String, value: Option[String])
