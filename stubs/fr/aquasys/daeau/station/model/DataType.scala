// Replaces the fr.aquasys library: a type of measure (temperature, rain, ...).
package fr.aquasys.daeau.station.model

case class DataType(id: Int, name: Option[String])
