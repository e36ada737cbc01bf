// Replaces the fr.aquasys library: a model of the AI service, as stored in iaeau_models.
package fr.aquasys.daeau.iaeau.model

case class IAEauModel(idModel: Int, idStation: Int, stationType: String, typeModel: String, name: Option[String] = None,
                      params: Option[String] = None, typeId: Int = 0, horizon: Option[Int] = None,
                      horizonMode: Option[String] = None, version: Option[String] = None, updateLogin: Option[String] = None)
