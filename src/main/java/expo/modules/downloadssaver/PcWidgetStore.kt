/*
 * Persists, in one private preferences file, the desktop list and device id given to setServers,
 * per-widget keys "w<id>.server", "w<id>.snap" and "w<id>.path", and one pending action. The
 * desktop list is stored as raw JSON and parsed again on every servers call, including each
 * serverFor lookup. serverFor binds an unbound widget to the first stored desktop. Rebinding a
 * widget removes its cached snap so a picture from the old desktop is not shown.
 */
package expo.modules.downloadssaver

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Known desktops and per-widget settings, kept in shared preferences. */
internal object PcWidgetStore {
  private const val PREFS = "weltarel_pc_widget"
  private const val K_SERVERS = "servers"
  private const val K_DEVICE = "deviceId"
  private const val K_PENDING = "pendingAction"

  private fun prefs(c: Context) =
    c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  // ── known desktops ──

  fun setServers(c: Context, json: String, deviceId: String) {
    // The whole list is replaced, and the JSON is stored as given and checked only when read.
    prefs(c).edit()
      .putString(K_SERVERS, json)
      .putString(K_DEVICE, deviceId)
      .apply()
  }

  /**
   * Example: [{"ip":"h","token":"t"}] gives one server with id "", name "h" and port 8080; entries
   * that are not objects or lack ip or token are skipped, and malformed JSON gives an empty list.
   */
  fun servers(c: Context): List<WidgetServer> {
    val raw = prefs(c).getString(K_SERVERS, null) ?: return emptyList()
    return try {
      val arr = JSONArray(raw)
      (0 until arr.length()).mapNotNull { i ->
        val o = arr.optJSONObject(i) ?: return@mapNotNull null
        val ip = o.optString("ip")
        val token = o.optString("token")
        if (ip.isBlank() || token.isBlank()) return@mapNotNull null
        WidgetServer(
          id = o.optString("id"),
          name = o.optString("name", ip),
          ip = ip,
          port = o.optInt("port", 8080),
          token = token,
          peer = o.optString("peer", "")
        )
      }
    } catch (_: Exception) {
      emptyList()
    }
  }

  /**
   * Empty until setServers has run.
   */
  fun deviceId(c: Context): String = prefs(c).getString(K_DEVICE, "") ?: ""

  // ── per widget ──

  fun serverFor(c: Context, widgetId: Int): WidgetServer? {
    val all = servers(c)
    // A null id never matches, because every parsed server id is a non-null string.
    val id = prefs(c).getString("w$widgetId.server", null)
    all.firstOrNull { it.id == id }?.let { return it }
    // First bind, or the desktop was removed: take the first one left.
    val first = all.firstOrNull() ?: return null
    // Saving the pick keeps the widget on that desktop in later calls.
    prefs(c).edit().putString("w$widgetId.server", first.id).remove("w$widgetId.snap").apply()
    return first
  }

  fun setServerFor(c: Context, widgetId: Int, serverId: String) {
    // The old desktop's cached snap goes, as in serverFor.
    prefs(c).edit().putString("w$widgetId.server", serverId).remove("w$widgetId.snap").apply()
  }

  fun snap(c: Context, widgetId: Int): PcSnap? =
    PcSnap.fromJson(prefs(c).getString("w$widgetId.snap", null))

  fun putSnap(c: Context, widgetId: Int, s: PcSnap) {
    prefs(c).edit().putString("w$widgetId.snap", s.toJson()).apply()
  }

  /** Which folder the widget is showing. */
  fun pathKey(c: Context, widgetId: Int): String =
    prefs(c).getString("w$widgetId.path", "") ?: ""

  fun putPathKey(c: Context, widgetId: Int, key: String) {
    prefs(c).edit().putString("w$widgetId.path", key).apply()
  }

  /**
   * Removes all three per-widget keys; the shared desktop list and device id stay.
   */
  fun forget(c: Context, widgetId: Int) {
    prefs(c).edit()
      .remove("w$widgetId.server")
      .remove("w$widgetId.snap")
      .remove("w$widgetId.path")
      .apply()
  }

  // ── one-shot pending action ──

  fun setPending(c: Context, action: String, serverId: String) {
    // Only one pending action exists; a newer call replaces the older one, and "at" is the time
    // that takePending checks.
    prefs(c).edit().putString(
      K_PENDING,
      JSONObject().put("action", action).put("serverId", serverId)
        .put("at", System.currentTimeMillis()).toString()
    ).apply()
  }

  /** Returns the pending action JSON if it is at most two minutes old, and clears it. */
  fun takePending(c: Context): String? {
    val raw = prefs(c).getString(K_PENDING, null) ?: return null
    // Removed before the age check, so stale or malformed entries are dropped as well and a second
    // call returns null.
    prefs(c).edit().remove(K_PENDING).apply()
    return try {
      val o = JSONObject(raw)
      // Example: stored at 1000 ms and read at 121001 ms gives 120001, which is over 120000, so
      // null; a missing "at" reads as 0 and counts as stale.
      if (System.currentTimeMillis() - o.optLong("at", 0L) > 2 * 60 * 1000L) null else raw
    } catch (_: Exception) {
      null
    }
  }
}
