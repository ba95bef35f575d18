/*
 * Talks HTTP to a PC on behalf of the widgets. Every request goes through call, which resolves a
 * base URL, attaches the token and device-name headers, and turns any non-2xx answer into
 * ApiException. fetch combines a required status read with a best-effort metrics read into a
 * PcSnap via parseSnap, and it times only the status round trip as the ping. The command methods
 * post small JSON bodies and ignore the answer. Unlocking needs unlockChallenge first: its payload
 * is signed outside this object and is handed back to unlock together with the challenge id.
 */
package expo.modules.downloadssaver

import android.content.Context
import android.os.Build
import org.json.JSONObject

/**
 * PC REST-Client fuer die Widgets.
 *
 * Zwei Endpunkte:
 *   /api/pc/status  -> Zustand
 *   /api/pc/system  -> Metriken
 *
 * Jeder Request traegt den Token und den Geraetenamen im Header.
 */
object PcWidgetApi {
  /**
   * status is the HTTP code, or 0 when there is no usable HTTP answer, such as when there is no
   * base URL or the body is empty.
   */
  class ApiException(val status: Int, message: String) : Exception(message)

  /**
   * Set from outside and read on request threads. While it is null, baseUrlFor never asks
   * NetBridge and always uses ip:port directly.
   */
  @Volatile
  var appContext: Context? = null

  /**
   * Computed once, when the object is first loaded. Blank parts are dropped, so a blank
   * manufacturer leaves just the model. If both parts are blank, the name is "Phone".
   */
  private val deviceName: String =
    listOf(Build.MANUFACTURER, Build.MODEL)
      .filter { !it.isNullOrBlank() }
      .joinToString(" ")
      .ifBlank { "Phone" }

  // Ohne Kontext oder Peer direkt ueber IP:Port, sonst ueber NetBridge aufloesen.
  private fun baseUrlFor(server: WidgetServer): String? {
    val ctx = appContext ?: return "http://${server.ip}:${server.port}"
    if (server.peer.isBlank())
      return "http://${server.ip}:${server.port}"
    // Only this branch can give null. call turns null into "PC not reachable", and liveUrl returns
    // null for it.
    return NetBridge.resolveBaseUrl(ctx, "http://${server.ip}:${server.port}", server.peer)
  }

  // ------------------------------------------------------------------
  // Transport
  // ------------------------------------------------------------------

  private fun call(server: WidgetServer, method: String, path: String, body: JSONObject?): JSONObject? {
    val base = baseUrlFor(server) ?: throw ApiException(0, "PC not reachable")
    val url = java.net.URL(base + path)
    val conn = url.openConnection() as java.net.HttpURLConnection
    try {
      // The timeouts are in milliseconds: 4 s to connect and 7 s per read, so an unreachable PC
      // fails a widget update quickly.
      conn.connectTimeout = 4000
      conn.readTimeout = 7000
      conn.requestMethod = method
      conn.setRequestProperty("X-Auth-Token", server.token)
      conn.setRequestProperty("X-Device-Name", deviceName)
      // Antworten nicht aus einem Cache.
      conn.setRequestProperty("Cache-Control", "no-cache")
      if (body != null) {
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        // The body must be written before responseCode is read, because reading the code sends the
        // request.
        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
      }
      val code = conn.responseCode
      // errorStream can be null, for example when the error has no body. The elvis below then
      // falls back to "".
      val stream = if (code in 200..299) conn.inputStream else conn.errorStream
      val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
      if (code !in 200..299) {
        val msg = try {
          // Prefers "error", then "message". A non-JSON body throws here and ends in the generic
          // text, so an HTML 502 page becomes "Request failed (502)".
          JSONObject(text).optString("error").ifBlank { JSONObject(text).optString("message") }
        } catch (_: Exception) { "" }
        throw ApiException(code, msg.ifBlank { "Request failed ($code)" })
      }
      // A 2xx answer with a blank body gives null, which fetch and unlockChallenge report as
      // "Empty answer". A non-blank body that is not JSON throws from here.
      return if (text.isNotBlank()) JSONObject(text) else null
    } finally {
      // Runs on every exit, including the ApiException thrown above.
      conn.disconnect()
    }
  }

  // ------------------------------------------------------------------
  // Snapshot
  // ------------------------------------------------------------------

  private fun boolOrNull(obj: org.json.JSONObject, k: String): Boolean? =
    if (obj.has(k) && !obj.isNull(k)) obj.optBoolean(k) else null

  /** Holt frischen Zustand (+ optional Metriken) und baut den Snapshot. */
  fun fetch(server: WidgetServer, deviceId: String): PcSnap {
    // The clock starts before URL resolution, so ping covers the NetBridge lookup, the connection
    // and the full read of the status answer.
    val t0 = System.currentTimeMillis()
    val st = call(server, "GET", "/api/pc/status?deviceId=" + java.net.URLEncoder.encode(deviceId, "UTF-8"), null)
      ?: throw ApiException(0, "Empty answer")
    val ping = (System.currentTimeMillis() - t0).toInt()
    // Metrics are optional. Any failure, including a timeout or an ApiException, leaves sys null,
    // and the snapshot keeps zeroed metrics with the metrics-present flag set to false.
    val sys = try { call(server, "GET", "/api/pc/system", null) } catch (_: Exception) { null }
    return parseSnap(server, st, sys, ping)
  }

  /** URL des Live-Streams; null, wenn keine Basis-URL ermittelt werden kann. */
  fun liveUrl(server: WidgetServer, deviceId: String, everySec: Int): String? {
    val base = baseUrlFor(server) ?: return null
    return base + "/api/pc/live?every=" + everySec + "&deviceId=" + java.net.URLEncoder.encode(deviceId, "UTF-8")
  }

  fun authHeaders(server: WidgetServer): Map<String, String> =
    mapOf("X-Auth-Token" to server.token, "X-Device-Name" to deviceName)

  /** Baut den Snapshot aus Status (Pflicht) + Metriken (optional). */
  fun parseSnap(server: WidgetServer, st: JSONObject, sys: JSONObject?, ping: Int): PcSnap {
    val power = st.optJSONObject("power")
    val unlock = st.optJSONObject("unlock")
    val remote = st.optJSONObject("remote")
    val host = st.optJSONObject("host")

    // These are the defaults when sys is null. bat = -1 means unknown, and disk starts labelled
    // "C:" at 0 %.
    var cpu = 0; var mem = 0; var disk = 0; var diskLabel = "C:"
    var bat = -1; var batCharging = false; var batAc = false; var hasBat = false
    var noteIn = 0.0; var noteOut = 0.0
    if (sys != null) {
      cpu = Math.round(sys.optJSONObject("cpu")?.optDouble("usagePercent", 0.0) ?: 0.0).toInt()
      mem = Math.round(sys.optJSONObject("memory")?.optDouble("usedPercent", 0.0) ?: 0.0).toInt()
      val drives = sys.optJSONArray("drives")
      if (drives != null && drives.length() > 0) {
        // The first drive whose name starts with C wins; otherwise the first valid entry is used.
        // For example, names ["D:\\", "C:\\"] pick the second drive, and removing backslashes
        // gives the label "C:".
        var pick: JSONObject? = null; var fallback: JSONObject? = null
        for (i in 0 until drives.length()) {
          val d = drives.optJSONObject(i) ?: continue
          if (fallback == null) fallback = d
          if (d.optString("name").uppercase().startsWith("C")) { pick = d; break }
        }
        (pick ?: fallback)?.let { d ->
          val tot = d.optDouble("totalBytes", 0.0)
          val free = d.optDouble("freeBytes", 0.0)
          // Used share of the drive: total 500e9 and free 125e9 give (375e9 / 500e9) * 100 = 75. A
          // total of 0 or less gives 0 instead of dividing by zero.
          disk = if (tot > 0) Math.round((tot - free) / tot * 100).toInt() else 0
          diskLabel = d.optString("name", "C:").replace("\\", "").ifBlank { "C:" }
        }
      }
      sys.optJSONObject("battery")?.let { b ->
        if (b.optBoolean("present", false)) {
          hasBat = true; bat = b.optInt("percent", -1)
          batCharging = b.optBoolean("charging", false); batAc = b.optBoolean("acPower", false)
        }
      }
      val pr = sys.optJSONObject("network")?.optJSONObject("primary")
      noteIn = pr?.optDouble("downBytesPerSec", 0.0) ?: 0.0
      noteOut = pr?.optDouble("upBytesPerSec", 0.0) ?: 0.0
    }

    // null means unknown. The snapshot stores the inverse, "display on", and keeps null as null.
    val displayOff = power?.let { boolOrNull(it, "displayOff") }
    val locked = boolOrNull(st, "locked")
    // Arguments are positional and must follow PcSnap's parameter order. The name falls back from
    // status name to host.name to server.name. Keep-awake counts as paused for any non-blank value
    // other than "false". Unlock is offered only when this phone is paired and unlock is
    // available. Remote additionally needs remote available and not already active.
    return PcSnap(
      st.optString("name").ifBlank { host?.optString("name") ?: "" }.ifBlank { server.name },
      locked,
      if (displayOff != null) !displayOff else null,
      if (power != null) boolOrNull(power, "keepAwake") else null,
      power != null && !power.isNull("keepAwakePaused") && power.optString("keepAwakePaused").let { it.isNotBlank() && it != "false" },
      st.optLong("uptimeSec", -1),
      sys != null,
      cpu, mem, diskLabel, disk,
      hasBat, bat, batCharging, batAc,
      noteIn, noteOut, ping,
      unlock != null && unlock.optBoolean("thisPhonePaired", false) && unlock.optBoolean("available", false),
      remote != null && remote.optBoolean("available", false) && unlock != null && unlock.optBoolean("thisPhonePaired", false) && !remote.optBoolean("active", false),
      System.currentTimeMillis()
    )
  }

  // ------------------------------------------------------------------
  // Befehle
  // ------------------------------------------------------------------

  fun lock(server: WidgetServer) {
    // Sends an empty JSON object, so the request still goes out with a JSON body and Content-Type.
    call(server, "POST", "/api/pc/lock", JSONObject())
  }

  fun setDisplay(server: WidgetServer, on: Boolean) {
    call(server, "POST", "/api/pc/power/display", JSONObject().put("on", on))
  }

  fun setKeepAwake(server: WidgetServer, on: Boolean) {
    call(server, "POST", "/api/pc/power/keep-awake", JSONObject().put("on", on))
  }

  /**
   * Holt eine Unlock-Challenge und baut die Signatur-Payload.
   * Liefert challengeId + das zu signierende payload.
   */
  fun unlockChallenge(server: WidgetServer, deviceId: String): Pair<String, String> {
    // The payload is built from the challenge answer. A missing nonce gives "". Because expiresAt
    // is read with opt, it appears as its raw JSON value, or "null" when absent.
    val res = call(server, "POST", "/api/pc/unlock/challenge", JSONObject().put("deviceId", deviceId))
      ?: throw ApiException(0, "Empty answer")
    val challengeId = res.optString("challengeId")
    // The signature covers exactly this string, so any change to the field order, the prefix or
    // the "|" separators changes what gets signed.
    val payload = "weltarel-unlock-v1|" + deviceId + "|" + challengeId + "|" + res.optString("nonce") + "|" + res.opt("expiresAt")
    return Pair(challengeId, payload)
  }

  /**
   * challengeId must come from unlockChallenge, and signature must be over that call's payload.
   */
  fun unlock(server: WidgetServer, deviceId: String, challengeId: String, signature: String) {
    call(server, "POST", "/api/pc/unlock",
      JSONObject().put("deviceId", deviceId).put("challengeId", challengeId).put("signature", signature))
  }
}
