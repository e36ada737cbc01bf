// Replaces the fr.aquasys library: what a read of station measures asks for.
package fr.aquasys.daeau.station.domain

import fr.aquasys.utils.StationTypeUtil
import org.joda.time.DateTime

/** groupFunc: "BRUTE" for raw measures, "SUM" or "MAX" for one measure a day. */
case class MeasuresParams(stationType: String = StationTypeUtil.HYDROMETRY, stationId: Int, dataType: Int,
                          startDate: Option[DateTime] = None, endDate: Option[DateTime] = None, groupFunc: Option[String] = None)
