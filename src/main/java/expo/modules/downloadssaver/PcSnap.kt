/*
 * Holds one reading of a PC's status and converts it to and from a JSON string. toJson writes
 * every field under a key with the same name. fromJson reads those keys back and gives each
 * missing key a fixed default, so a partial string still produces a snapshot. A snapshot
 * round-trips unchanged, and the three nullable flags come back as null.
 */
package expo.modules.downloadssaver

import org.json.JSONObject

/**
 * A single snapshot of the PC's observed status. Pure data + (de)serialization.
 */
data class PcSnap(
    val name: String,
    val locked: Boolean?,
    val displayOn: Boolean?,
    val keepAwake: Boolean?,
    val awakePaused: Boolean,
    val uptimeSec: Long,
    val hasSystem: Boolean,
    val cpu: Int,
    val mem: Int,
    val diskLabel: String,
    val disk: Int,
    val batPresent: Boolean,
    val batPercent: Int,
    val batCharging: Boolean,
    val batAc: Boolean,
    val downBps: Double,
    val upBps: Double,
    val pingMs: Int,
    val unlockReady: Boolean,
    val remoteReady: Boolean,
    val fetchedAt: Long,
) {
    /**
     * org.json's put rejects NaN or infinite doubles, so downBps and upBps must be finite or this
     * throws JSONException.
     */
    fun toJson(): String = JSONObject().apply {
        put("name", name)
        // Writing JSONObject.NULL keeps the key present, so fromJson reads it back as null rather
        // than false.
        put("locked", locked ?: JSONObject.NULL)
        put("displayOn", displayOn ?: JSONObject.NULL)
        put("keepAwake", keepAwake ?: JSONObject.NULL)
        put("awakePaused", awakePaused)
        put("uptimeSec", uptimeSec)
        put("hasSystem", hasSystem)
        put("cpu", cpu)
        put("mem", mem)
        put("diskLabel", diskLabel)
        put("disk", disk)
        put("batPresent", batPresent)
        put("batPercent", batPercent)
        put("batCharging", batCharging)
        put("batAc", batAc)
        put("downBps", downBps)
        put("upBps", upBps)
        put("pingMs", pingMs)
        put("unlockReady", unlockReady)
        put("remoteReady", remoteReady)
        put("fetchedAt", fetchedAt)
    }.toString()

    companion object {
        // Returns null when the key is absent or holds JSON null. getBoolean throws on a value it
        // cannot read as a boolean, and fromJson's catch turns that into a null snapshot.
        private fun JSONObject.boolOrNull(k: String): Boolean? =
            if (isNull(k) || !has(k)) null else getBoolean(k)

        fun fromJson(s: String?): PcSnap? {
            // Null, empty or whitespace-only input returns null without parsing.
            if (s.isNullOrBlank()) return null
            return try {
                val o = JSONObject(s)
                // The -1 defaults for uptimeSec, batPercent and pingMs set an absent reading apart
                // from a real zero. The opt getters fall back to their default when a value has
                // the wrong type instead of throwing.
                PcSnap(
                    name = o.optString("name", "Your PC"),
                    locked = o.boolOrNull("locked"),
                    displayOn = o.boolOrNull("displayOn"),
                    keepAwake = o.boolOrNull("keepAwake"),
                    awakePaused = o.optBoolean("awakePaused", false),
                    uptimeSec = o.optLong("uptimeSec", -1),
                    hasSystem = o.optBoolean("hasSystem", false),
                    cpu = o.optInt("cpu", 0),
                    mem = o.optInt("mem", 0),
                    diskLabel = o.optString("diskLabel", "C:"),
                    disk = o.optInt("disk", 0),
                    batPresent = o.optBoolean("batPresent", false),
                    batPercent = o.optInt("batPercent", -1),
                    batCharging = o.optBoolean("batCharging", false),
                    batAc = o.optBoolean("batAc", false),
                    downBps = o.optDouble("downBps", 0.0),
                    upBps = o.optDouble("upBps", 0.0),
                    pingMs = o.optInt("pingMs", -1),
                    unlockReady = o.optBoolean("unlockReady", false),
                    remoteReady = o.optBoolean("remoteReady", false),
                    fetchedAt = o.optLong("fetchedAt", 0),
                )
            } catch (_: Exception) {
                // Malformed JSON yields no snapshot at all, not a partly filled one.
                null
            }
        }
    }
}
