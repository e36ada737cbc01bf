// Replaces the fr.aquasys library: object and measure types of the generic measures.
package fr.aquasys.daeau.iaeau.constants

object GenericMeasuresConstants {
  val OBJECT_UG = "UG"
  val MEASURE_TYPE_A3P_INDICATORS = 6
}
