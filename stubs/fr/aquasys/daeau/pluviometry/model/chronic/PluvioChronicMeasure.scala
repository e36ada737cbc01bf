// Replaces the fr.aquasys library: a measure of a pluviometer.
package fr.aquasys.daeau.pluviometry.model.chronic

import org.joda.time.DateTime

case class PluvioChronicMeasure(date: DateTime, value: Option[Double])
