/*
 * Holds one server's name, address, port, token and peer as an immutable value.
 */
package expo.modules.downloadssaver

/**
 * As a data class, equality, hashing and copy() cover all six fields.
 */
data class WidgetServer(
  val id: String,
  val name: String,
  val ip: String,
  val port: Int,
  val token: String,
  val peer: String,
)
