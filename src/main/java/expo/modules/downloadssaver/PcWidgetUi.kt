/*
 * Holds as plain values one state of a widget: a Mode, the cached snapshot, the desktop name and
 * display flags; every field but mode, snap and serverName has an empty, false or null default.
 */
package expo.modules.downloadssaver

/** Everything one widget can be showing. */
internal class PcWidgetUi(
  val mode: Mode,
  val snap: PcSnap?,
  val serverName: String?,
  val refreshing: Boolean = false,
  val busy: String? = null,
  val pathKey: String = "",
  val wifiOnly: Boolean = false,
  val drop: String? = null,
  val reason: String = "",
  val step: String = "",
  val reconnect: Boolean = false,
  val clipOn: Boolean = false,
  val clipNeedsApp: Boolean = false
) {
  enum class Mode { NORMAL, OFFLINE, NOT_SETUP, DROPPED, OFF, CONNECTING }
}
