// Replaces the fr.aquasys library: a measure attached to an object (a management unit, ...).
package fr.aquasys.daeau.iaeau.model

case class GenericMeasure(objectType: String, code: Int, measureType: Int, value: Option[Double] = None,
                          value2: Option[Double] = None, value3: Option[Double] = None, text: Option[String] = None)
