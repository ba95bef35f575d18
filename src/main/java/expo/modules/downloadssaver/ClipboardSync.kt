package expo.modules.downloadssaver

import android.content.Context
import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Settings + HTTP helper for the Android → PC clipboard link: stores the pairing,
 * the sync diagnostics and the history, and sends text to the PC.
 */
object ClipboardSync {
    const val TAG = "WeltaRelClipboard"
    const val MAX_CHARS = 100_000

    // Indicator modes for the sync indicator. Unset or unknown = island.
    const val IND_ISLAND = "island"     // default
    const val IND_INVISIBLE = "invisible"
    const val IND_OFF = "off"            // no indicator

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences("weltarel_clipboard_sync", Context.MODE_PRIVATE)

    class Config(val baseUrl: String, val token: String, val peer: String = "")

    /**
     * Save the pairing and turn sync on. Pass the linked PC's peer tag ("" if
     * unknown/manual). With `reset`, the loop guard (lastHash, stamp) is cleared.
     */
    fun save(ctx: Context, baseUrl: String, token: String, peer: String, reset: Boolean) {
        val e = prefs(ctx).edit()
            .putString("baseUrl", baseUrl)
            .putString("token", token)
            .putString("peer", peer)
            .putBoolean("enabled", true)
        // Clearing the guard lets the first copy after re-pairing be sent even if it matches the
        // last hash.
        if (reset) e.remove("lastHash").remove("stamp")
        e.apply()
    }

    fun load(ctx: Context): Config? {
        val p = prefs(ctx)
        val url = p.getString("baseUrl", null) ?: return null
        val tok = p.getString("token", null) ?: return null
        return Config(url, tok, p.getString("peer", "") ?: "")
    }

    fun isEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean("enabled", false)

    fun setEnabled(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean("enabled", on).apply()
    }

    fun lastHash(ctx: Context): String? = prefs(ctx).getString("lastHash", null)
    fun setLastHash(ctx: Context, h: String) {
        prefs(ctx).edit().putString("lastHash", h).apply()
    }

    fun stamp(ctx: Context): String? = prefs(ctx).getString("stamp", null)
    fun setStamp(ctx: Context, s: String) {
        prefs(ctx).edit().putString("stamp", s).apply()
    }

    /** Loose `len:djb2` fingerprint — only used to avoid re-sending the same text. */
    fun hash(s: String): String {
        var h = 5381
        for (ch in s) h = ((h shl 5) + h) + ch.code
        return "${s.length}:$h"
    }

    // ── Sync diagnostics ──

    /** Record the last direction/size and, if given, append the text to the history. */
    fun recordEvent(ctx: Context, dir: String, chars: Int, text: String? = null) {
        prefs(ctx).edit()
            .putString("lastDir", dir)
            .putInt("lastChars", chars)
            .putLong("lastAt", System.currentTimeMillis())
            .remove("lastError")
            .apply()
        if (text != null) addHistory(ctx, dir, text)
    }

    /** Keep a small list of synced items in prefs (newest first, at most 30). */
    @Synchronized
    fun addHistory(ctx: Context, dir: String, text: String) {
        if (text.isBlank()) return
        // Only the stored text is capped. "chars" keeps the full length.
        val capped = if (text.length > 4000) text.substring(0, 4000) else text
        // Corrupt stored JSON resets the history instead of throwing.
        val arr = try { org.json.JSONArray(prefs(ctx).getString("history", "[]")) } catch (e: Exception) { org.json.JSONArray() }
        val out = org.json.JSONArray()
        out.put(org.json.JSONObject()
            .put("dir", dir).put("text", capped).put("chars", text.length)
            .put("at", System.currentTimeMillis()))
        var i = 0
        // The new entry counts toward the 30, so at most 29 older ones survive.
        while (i < arr.length() && out.length() < 30) {
            val o = arr.optJSONObject(i)
            // Drop older entries with the same text.
            if (o != null && o.optString("text") != capped) out.put(o)
            i++
        }
        prefs(ctx).edit().putString("history", out.toString()).apply()
    }

    fun history(ctx: Context): String = prefs(ctx).getString("history", "[]") ?: "[]"
    fun clearHistory(ctx: Context) { prefs(ctx).edit().remove("history").apply() }

    /** Store the message of the last failure. */
    fun recordError(ctx: Context, msg: String) {
        prefs(ctx).edit().putString("lastError", msg).apply()
    }

    fun indicatorMode(ctx: Context): String {
        val m = prefs(ctx).getString("indicator", IND_ISLAND) ?: IND_ISLAND
        // Unknown stored values are read as island.
        return if (m == IND_INVISIBLE || m == IND_OFF) m else IND_ISLAND
    }
    fun setIndicatorMode(ctx: Context, mode: String) {
        val safe = if (mode == IND_INVISIBLE || mode == IND_OFF) mode else IND_ISLAND
        prefs(ctx).edit().putString("indicator", safe).apply()
    }

    /**
     * A short, user-facing status for the sync indicator: whether sync is off,
     * or a terse reason derived from the last recorded error.
     */
    fun shortError(ctx: Context): String {
        // This checks for a stored pairing, not the enabled flag, so a paired but disabled link
        // falls through to the error checks.
        load(ctx) ?: return "Sync is off"
        val e = lastError(ctx) ?: return "Not sent"
        return when {
            // Matches the 403 message written by push.
            e.contains("Allow uploads") -> "Uploads off"
            // Matches the network-failure message "Couldn't reach your PC" written by push.
            e.contains("reach") -> "PC offline"
            else -> "Not sent"
        }
    }

    fun lastDir(ctx: Context): String? = prefs(ctx).getString("lastDir", null)
    fun lastChars(ctx: Context): Int = prefs(ctx).getInt("lastChars", 0)
    fun lastAt(ctx: Context): Long = prefs(ctx).getLong("lastAt", 0L)
    fun lastError(ctx: Context): String? = prefs(ctx).getString("lastError", null)

    /**
     * Resolve the URL to call. For links with a peer tag and when `ctx` is
     * available, the address is resolved through [NetBridge]; otherwise the
     * saved address is used. Throws if the PC can't be reached.
     */
    @Throws(IOException::class)
    private fun resolveBase(cfg: Config, ctx: Context?): String {
        // Without a peer tag or a context the saved address is used as is.
        if (cfg.peer.isBlank() || ctx == null) return cfg.baseUrl
        return NetBridge.resolveBaseUrl(ctx, cfg.baseUrl, cfg.peer)
            ?: throw java.io.IOException("PC not reachable")
    }

    /** Raw call → Pair(status, body). Throws on network failure (caller handles). */
    @Throws(IOException::class)
    fun request(
        cfg: Config,
        method: String,
        path: String,
        body: String?,
        connectTimeoutMs: Int = 6000,
        readTimeoutMs: Int = 10000,
        ctx: Context? = null
    ): Pair<Int, String> {
        val base = resolveBase(cfg, ctx)
        val conn = URL(base + path).openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = method
                connectTimeout = connectTimeoutMs
                readTimeout = readTimeoutMs
                setRequestProperty("X-Auth-Token", cfg.token)
                // Ask for a fresh response, not a cached one.
                setRequestProperty("Cache-Control", "no-cache")
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
            }
            // Reading responseCode is what sends the request and waits for the answer. The body
            // must already be written above.
            val code = conn.responseCode
            // errorStream can be null for error codes, so the body becomes "".
            val stream = if (code < 400) conn.inputStream else conn.errorStream
            val resp = stream?.bufferedReader()?.use { it.readText() } ?: ""
            return code to resp
        } finally {
            // Runs on success and on any throw, so the connection is always released.
            conn.disconnect()
        }
    }

    /**
     * POST the given text to the PC. Returns true only if accepted. Updates the
     * loop guard whenever the PC answers and records any failure so the
     * diagnostics can show it.
     */
    fun push(ctx: Context, text: String): Boolean {
        val cfg = load(ctx) ?: return false
        // Empty or over-long text is refused without recording an error, so the diagnostics keep
        // their previous state.
        if (text.isEmpty() || text.length > MAX_CHARS) return false
        val h = hash(text)
        // A 403 or another non-2xx answer stores the hash too, with an error; then the same text is
        // sent again.
        if (h == lastHash(ctx) && lastError(ctx) == null) return true // already sent this text; loop guard

        return try {
            val body = JSONObject().put("text", text).toString()
            // Passing ctx lets peer links resolve their address. An IOException from that lookup
            // lands in the catch below as "Couldn't reach your PC".
            val (code, _) = request(cfg, "POST", "/api/clipboard", body, ctx = ctx.applicationContext)
            when {
                code in 200..299 -> {
                    setLastHash(ctx, h)
                    recordEvent(ctx, "up", text.length, text)
                    true
                }
                code == 403 -> {
                    recordError(ctx, "Turn on \"Allow uploads\" in PC Link on your PC")
                    setLastHash(ctx, h)
                    false
                }
                else -> {
                    recordError(ctx, "PC answered $code")
                    setLastHash(ctx, h)
                    false
                }
            }
        } catch (e: Exception) {
            // Network failure: lastHash stays unset, so the same text can be sent again.
            Log.w(TAG, "push failed: ${e.message}")
            recordError(ctx, "Couldn't reach your PC")
            false
        }
    }
}
