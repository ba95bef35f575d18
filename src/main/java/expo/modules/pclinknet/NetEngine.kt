package expo.modules.pclinknet

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject
import calvotia.online.net.ldmobile.Ldmobile
import calvotia.online.net.ldmobile.Net

/**
 * Process-wide holder of the net engine, together with the logic layered on
 * top of it: the session, the Wi-Fi-only guardrail and self-heal.
 */
object NetEngine {

    private const val TAG = "CalvotiaNet"

    const val REASON_LEFT_WIFI = "left_wifi"
    const val REASON_NO_WIFI_PATH = "no_wifi_path"

    // ===== THE ENGINE =========================================================

    private val lock = Any()
    @Volatile private var net: Net? = null

    /** Returns the shared engine, creating and setting it up on first use. */
    fun get(context: Context): Net {
        // Lock-free fast path. `net` is volatile, so once it is set every thread sees it without
        // taking the lock.
        net?.let { return it }
        synchronized(lock) {
            // Re-checked under the lock so that two racing first callers create only one engine.
            net?.let { return it }
            val dir = File(context.filesDir, "calvotia-net")
            dir.mkdirs()
            val created = Ldmobile.newNet(dir.absolutePath, displayName(context))
            created.setLanOnly(NetPrefs.isWifiOnly(context))
            if (activationToken.isNotEmpty()) created.setActivation(activationToken)
            // Seed the engine's resolver with the current network's DNS servers.
            refreshDns(context, created)
            // The engine is published only after it is fully set up, so the unlocked fast path
            // never returns a half-configured engine. Passing `created` to refreshDns keeps its
            // default `get(context)` from being evaluated here.
            net = created
            return created
        }
    }

    /**
     * Pushes the current network snapshot to the engine, starts watching for
     * network changes, and hands the engine the active network's DNS servers.
     */
    fun refreshDns(context: Context, n: Net = get(context)) {
        NetworkSnapshot.push(context, n)
        NetworkSnapshot.watch(context)
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
            val props = cm.getLinkProperties(cm.activeNetwork) ?: return
            val dns = props.dnsServers.mapNotNull { it.hostAddress }.filter { it.isNotBlank() }.joinToString(",")
            // With no usable servers, the engine keeps the DNS it already has.
            if (dns.isNotEmpty()) n.setDNS(dns)
        } catch (e: Exception) {
            Log.w(TAG, "SetDNS failed: ${e.message}")
        }
    }

    /**
     * Starts the engine if it is allowed and set up, then waits up to
     * [timeoutMs] (clamped to 0.5–30 s) for it to report running. The result
     * counts toward self-heal.
     */
    fun ensureStarted(context: Context, timeoutMs: Long = 8000): Boolean {
        try {
            if (!allowed(context)) return false
            val n = get(context)
            if (!n.isSetUp()) return false
            // Refresh DNS before every start.
            refreshDns(context, n)
            n.start()
            // The timeout is clamped: 100 becomes 500 ms and 60000 becomes 30000 ms.
            val deadline = System.currentTimeMillis() + timeoutMs.coerceIn(500, 30000)
            while (System.currentTimeMillis() < deadline) {
                if (isRunning(n)) { noteStartResult(context, true); return true }
                // An interrupt ends the wait with the current state, without counting it toward
                // self-heal.
                try { Thread.sleep(150) } catch (_: InterruptedException) { return isRunning(n) }
            }
            val running = isRunning(n)
            // With no network at all, a failed start is not counted against the engine.
            if (!running && NetworkSnapshot.transport(context) == "none") return false
            noteStartResult(context, running)
            return running
        } catch (e: Exception) {
            Log.w(TAG, "ensureStarted failed: ${e.message}")
            // Errors count as failed starts only while some network exists.
            if (NetworkSnapshot.transport(context) != "none") noteStartResult(context, false)
            return false
        }
    }

    private fun isRunning(n: Net): Boolean = try {
        val s = JSONObject(n.statusJSON()); val state = s.optString("state")
        // Accepts the lowercase "online" state, a "running" flag, or a capitalized "Running" state.
        state == "online" || s.optBoolean("running", false) || state == "Running"
    } catch (e: Exception) { false }

    /**
     * Returns the engine's loopback port that bridges to [peer]'s local HTTP
     * server, or 0 if the peer has not been reached.
     */
    fun portFor(context: Context, peer: String, timeoutMs: Long = 8000): Int {
        if (peer.isBlank()) return 0
        if (!ensureStarted(context, timeoutMs)) return 0
        // A peer that is not reached, or any error, gives 0, which callers treat as "no port".
        return try { get(context).forward(peer).toInt() }
        catch (e: Exception) { Log.w(TAG, "portFor($peer) failed: ${e.message}"); 0 }
    }

    // Pairedness is a plain preference, not an engine probe.
    fun isPaired(context: Context): Boolean = NetPrefs.hasPairedPc(context)

    fun offlineReason(context: Context, peer: String): String {
        // The checks run in order: switch, network, setup, then peer. The first match wins. An
        // empty string means no reason is known.
        val app = context.applicationContext
        if (!NetPrefs.isMasterOn(app)) return "off"
        if (NetworkSnapshot.transport(app) == "none") return "no_network"
        try {
            val n = get(app)
            if (!n.isSetUp()) return "not_paired"
            if (peer.isNotBlank() && n.serverPeerOnline(peer) == "offline") return "pc_offline"
        } catch (e: Throwable) { /* engine unavailable: no reason known */ }
        return ""
    }

    // ===== THE SESSION =========================================================

    /** Ask for the connection, with one word for why. */
    fun connect(context: Context, why: String) {
        PcSession.connect(context, why)
    }

    @Throws(JSONException::class)
    fun sessionJson(context: Context): String = PcSession.snapshot(context).toJson()

    /** Reports that the widget's live view broke; see [PcSession.doubt]. */
    fun connectionDoubt(context: Context) = PcSession.doubt(context, "the widget's live view broke")

    /** Reports that something just worked over the link; see [PcSession.proof]. */
    fun connectionProof() = PcSession.proof()

    // ===== THE MASTER SWITCH ==================================================

    fun isMasterOn(context: Context): Boolean = NetPrefs.isMasterOn(context)

    fun setMaster(context: Context, on: Boolean) {
        val app = context.applicationContext
        // The push registration is dropped before the switch is stored as off.
        if (!on) PcPush.unregister(app)
        NetPrefs.setMasterOn(app, on)
        if (!on) {
            // A failing callback must not stop the rest of the switch-off.
            try { onMasterOff?.invoke() } catch (e: Throwable) {}
            PcSession.off(app)
            // Clearing the app's report makes freshLinkText return null until a new one arrives.
            jsState = ""; jsReason = ""
            NetAlerts.clearDropped(app)
            alertedReason = null
            reasonSince = 0L
        } else {
            try {
                // A set-up, licensed engine marks the PC as paired and connects.
                if (get(app).isSetUp() && NetPrefs.isLicensed(app)) {
                    NetPrefs.setPairedPc(app, true)
                    PcSession.connect(app, "on")
                }
            } catch (e: Throwable) {
                Log.w(TAG, "turning on failed: ${e.message}")
            }
        }
        notifyWidgets(app)
    }

    // Where the link stands, as the app last described it; see [linkText].
    @Volatile private var jsState: String = ""
    @Volatile private var jsReason: String = ""
    /**
     * elapsedRealtime keeps the freshness check unaffected by wall-clock changes.
     */
    @Volatile private var jsAt: Long = 0L   // elapsedRealtime when it was said

    /**
     * The app reporting its own view of the link: "up" proves the session,
     * "down" casts doubt on it.
     */
    fun setLinkState(context: Context, state: String, reason: String) {
        jsState = state
        jsReason = reason
        jsAt = SystemClock.elapsedRealtime()
        NetService.linkSaid(context)
        if (state == "up") PcSession.proof()
        else if (state == "down") PcSession.doubt(context, "the app's check failed")
    }
    /** The sentence to show for a link state and reason. */
    fun linkText(state: String, reason: String): String = when {
        state == "up" -> "Connected to your PC"
        state == "down" && reason == "no_network" -> "No internet connection"
        state == "down" && (reason == "left_wifi" || reason == "no_wifi_path") ->
            "Dropped: Only Wi-Fi is on"
        state == "down" && reason == "pc_offline" -> "Your PC is offline"
        state == "down" -> "Can't reach your PC"
        else -> "Reconnecting…"
    }
    /** The app's link sentence, or null when none was reported in the last 20 seconds. */
    fun freshLinkText(): String? {
        if (jsState.isEmpty()) return null
        // The text is fresh for under 20 s. Said at 100000 ms, it is still shown at 119999 and
        // gives null at 120000.
        if (SystemClock.elapsedRealtime() - jsAt >= 20_000) return null
        return linkText(jsState, jsReason)
    }

    // Called when the master switch is turned off.
    @Volatile var onMasterOff: (() -> Unit)? = null

    /** Checks the PC's /api/health through the engine's forwarded port. */
    fun probePc(context: Context, timeoutMs: Int = 2500): Boolean {
        val peer = NetPrefs.linkPeer(context)
        if (peer.isBlank()) return false
        if (!NetPrefs.isMasterOn(context)) return false
        // The timeout is clamped: 5000 becomes 2500 ms and 100 becomes 600 ms.
        val t = timeoutMs.coerceIn(600, 2500)
        return try {
            val port = get(context).forward(peer).toInt()
            // This return exits probePc itself, not only the try expression.
            if (port <= 0) return false
            val conn = (java.net.URL("http://127.0.0.1:$port/api/health").openConnection() as java.net.HttpURLConnection)
            try {
                conn.connectTimeout = t; conn.readTimeout = t; conn.useCaches = false
                // Only HTTP 200 counts as healthy. Any other code, or any error, gives false.
                conn.responseCode == 200
            } finally { conn.disconnect() }
        } catch (e: Throwable) { false }
    }

    // ===== SELF-HEAL ===========================================================

    @Volatile private var healing = false
    @Volatile private var lastHealAt = 0L
    private val healLock = Any()
    private const val HEAL_MIN_INTERVAL_MS = 90_000L

    // Counts consecutive starts that never worked; a working start resets it.
    @Volatile private var startFailures = 0

    // Three failed starts in a row trigger a self-heal.
    fun noteStartResult(context: Context, ok: Boolean) {
        if (ok) { startFailures = 0; return }
        startFailures++
        if (startFailures < 3) return
        // The counter is reset before healing, so another three failures must build up again. A
        // sequence of fail, fail, ok leaves it at 0.
        startFailures = 0
        selfHeal(context, "the connection could not be started 3 times in a row")
    }

    /**
     * Stops the engine, clears the cache dirs, repairs and rebuilds it; runs
     * at most once per [HEAL_MIN_INTERVAL_MS].
     */
    fun selfHeal(context: Context, reason: String): Boolean {
        val app = context.applicationContext
        synchronized(healLock) {
            val nowMs = SystemClock.elapsedRealtime()
            if (healing) return false
            // A lastHealAt of 0 means no heal has run yet. It is stamped when an attempt begins,
            // so a failed heal also blocks the next 90 s. For example, a heal at 100000 ms blocks
            // any other until 190000 ms.
            if (lastHealAt != 0L && nowMs - lastHealAt < HEAL_MIN_INTERVAL_MS) return false
            healing = true
            lastHealAt = nowMs
        }
        Log.w(TAG, "self-heal: $reason")
        try {
            val old = net
            if (old != null) {
                // Stop and repair failures are ignored so that the rebuild still happens.
                try { old.stop() } catch (e: Throwable) {}
            }
            clearCacheFiles(app)
            if (old != null) {
                try { old.repair() } catch (e: Throwable) {}
            }
            // Dropping the instance under the lock makes the next get() build a fresh engine with
            // the current Wi-Fi-only pref and activation token.
            synchronized(lock) { net = null }
            val fresh = get(app)
            if (fresh.isSetUp() && allowed(app)) {
                refreshDns(app, fresh)
                try { fresh.start() } catch (e: Throwable) { Log.w(TAG, "start after self-heal failed: ${e.message}") }
            }
            // Reports that the heal ran. A failed start afterwards still returns true.
            return true
        } catch (e: Throwable) {
            Log.w(TAG, "self-heal failed: ${e.message}")
            return false
        } finally {
            // Cleared in finally so that a thrown error cannot block every later heal.
            healing = false
        }
    }

    /** Deletes this process's own cache dirs except "shared-uploads". */
    private fun clearCacheFiles(app: Context) {
        listOfNotNull(app.cacheDir, app.externalCacheDir).forEach { dir ->
            try {
                // Only top-level entries named "shared-uploads" are kept. A directory that cannot
                // be listed is skipped.
                dir.listFiles()?.forEach { if (it.name != "shared-uploads") it.deleteRecursively() }
            } catch (e: Throwable) {}
        }
    }

    /**
     * A display name for this phone, from its maker (capitalised) and model,
     * falling back to [DISPLAY_FALLBACK].
     */
    private const val DISPLAY_FALLBACK = "Phone"

    private fun displayName(context: Context): String {
        val maker = (Build.MANUFACTURER ?: "")
            .let { s -> if (s.isEmpty()) s else s.substring(0, 1).uppercase(Locale.ROOT) + s.substring(1) }
        val model = Build.MODEL ?: ""
        return listOf(maker, model).filter { it.isNotBlank() }.joinToString(" ").trim()
            .ifBlank { DISPLAY_FALLBACK }
    }

    /** True once an engine exists in this process. */
    fun hasEngine(): Boolean = net != null

    // Applied to the engine when it is created, and to the current one when set.
    @Volatile private var activationToken: String = ""

    fun setActivation(token: String) {
        activationToken = token
        // An existing engine gets the token now. An engine created later receives it in get().
        net?.setActivation(token)
    }

    /**
     * Whether a dial is allowed right now: the master switch is on and, with
     * Wi-Fi-only set, the phone is on Wi-Fi or ethernet.
     */
    fun allowed(context: Context): Boolean {
        if (!NetPrefs.isMasterOn(context)) return false
        if (!NetPrefs.isWifiOnly(context)) return true
        return NetworkSnapshot.transport(context).let { it == "wifi" || it == "ethernet" }
    }

    /**
     * The Wi-Fi-only reason the link is not up, or null. Only applies with
     * Wi-Fi-only set and a paired PC:
     *
     *  - left_wifi     the phone is not on Wi-Fi or ethernet, so no dial is allowed.
     *
     *  - no_wifi_path  the engine reports that its paths are blocked by the
     *                  Wi-Fi-only restriction ("lanBlocked").
     */
    fun dropReason(context: Context): String? {
        if (!NetPrefs.isWifiOnly(context)) return null
        if (!NetPrefs.hasPairedPc(context)) return null
        // Leaving Wi-Fi is decided before asking the engine, so it holds even with no engine.
        if (!allowed(context)) return "left_wifi"
        // Reads `net` directly rather than calling get(), so this check never creates an engine.
        // With no engine there is no reason.
        val n = net ?: return null
        try {
            val s = JSONObject(n.statusJSON())
            if (s.optBoolean("lanBlocked", false)) return "no_wifi_path"
        } catch (e: Exception) {}
        return null
    }

    /**
     * The local part of [dropReason]: decided from the phone's transport
     * alone, without asking the engine.
     */
    fun quickDropReason(context: Context): String? {
        if (NetPrefs.isWifiOnly(context) && NetPrefs.hasPairedPc(context) && !allowed(context)) return "left_wifi"
        return null
    }

    /**
     * The path to [peer]: "wifi" or "lan" for a direct path to a home
     * address, "direct", "relay", or "" when unknown. With no peer, it is
     * read from the transport alone.
     */
    fun pathKey(context: Context, peer: String): String {
        val transport = NetworkSnapshot.transport(context)
        // With no peer, only Wi-Fi and ethernet give a key.
        if (peer.isBlank()) return when (transport) { "wifi" -> "wifi"; "ethernet" -> "lan"; else -> "" }
        // Uses the existing engine only. Asking for a path never creates one.
        val eng = net ?: return ""
        try {
            val p = JSONObject(eng.pathJSON(peer))
            val kind = p.optString("path")
            val endpoint = p.optString("endpoint")
            // A direct path to a home address is named after the phone's transport: "wifi" on
            // Wi-Fi, otherwise "lan".
            if (kind == "direct" && isHomeAddress(endpoint)) return if (transport == "wifi") "wifi" else "lan"
            if (kind == "direct") return "direct"
            if (kind == "relay") return "relay"
        } catch (e: Exception) {}
        return ""
    }

    /** True for a private (RFC 1918) or link-local IPv4 "address:port" endpoint. */
    private fun isHomeAddress(endpoint: String): Boolean {
        val m = Regex("""^(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3}):\d+$""").find(endpoint) ?: return false
        val a = m.groupValues[1].toInt(); val b = m.groupValues[2].toInt()
        return a == 10 || (a == 172 && b in 16..31) || (a == 192 && b == 168) || (a == 169 && b == 254)
    }

    fun notifyWidgets(context: Context) {
        try {
            val app = context.applicationContext
            // The explicit component sends this broadcast only to the widget provider.
            app.sendBroadcast(Intent(ACTION_WIDGET_MODE_CHANGED)
                .setClassName(app.packageName, "expo.modules.downloadssaver.PcWidgetProvider"))
        } catch (e: Throwable) {}
    }

    // The reason we raised an alert for, so an alert is shown once per reason,
    // not once per check.
    @Volatile private var alertedReason: String? = null

    /**
     * When the current drop reason was first noticed, and how long it must
     * hold before it is believed.
     */
    @Volatile private var reasonSince = 0L
    private const val DROP_GRACE_MS = 5_000L

    /**
     * Decide, from the live drop reason, whether to alert — at most once per
     * distinct reason. Entering the state posts an alert; leaving it dismisses
     * the stale one.
     */
    fun checkAlert(context: Context) {
        val app = context.applicationContext
        val reason = dropReason(app)
        if (reason == null) {
            reasonSince = 0L
            if (alertedReason != null) {
                NetAlerts.clearDropped(app)
                alertedReason = null
                notifyWidgets(app)
            }
            return
        }
        val now = System.currentTimeMillis()
        // The grace clock starts at the first check that sees any reason. If the reason changes
        // from one to another, the clock keeps running rather than restarting.
        if (reasonSince == 0L) reasonSince = now
        // Only alert once the reason has held for the grace period.
        if (now - reasonSince < DROP_GRACE_MS) return
        // A different reason posts a new alert. The same reason seen again posts nothing.
        if (alertedReason != reason) {
            alertedReason = reason
            NetAlerts.show(app, reason)
            notifyWidgets(app)
        }
    }

    /**
     * The Wi-Fi-only switch. Turning it off dismisses any drop alert at once.
     * Then applies the mode and tells the widgets and [onModeChanged].
     */
    fun setWifiOnly(context: Context, value: Boolean) {
        val app = context.applicationContext
        NetPrefs.setWifiOnly(app, value)
        // The alert is cleared here at once rather than waiting for the background check in
        // applyMode.
        if (!value) { reasonSince = 0L; alertedReason = null; NetAlerts.clearDropped(app) }
        applyMode(app)
        notifyWidgets(app)
        try { onModeChanged?.invoke(value) } catch (e: Throwable) {}
    }
    @Volatile var onModeChanged: ((Boolean) -> Unit)? = null

    /**
     * Pushes the current Wi-Fi-only mode into the engine on a background
     * thread, then re-checks the drop alert. Call after any Wi-Fi-only change.
     */
    fun applyMode(context: Context) {
        val app = context.applicationContext
        // Runs off the caller's thread because it may create the engine and sleep for 6 s. As a
        // daemon, it never keeps the process alive.
        Thread({
            try {
                if (!NetPrefs.hasPairedPc(app)) return@Thread
                val n = get(app)
                if (!n.isSetUp()) return@Thread
                n.setLanOnly(NetPrefs.isWifiOnly(app))
                // Doubt is cast only on an active session.
                if (PcSession.isActive) PcSession.doubt(app, "the connection mode changed")
                if (NetPrefs.isWifiOnly(app)) {
                    // Check now, and again once the new mode has had time to settle.
                    checkAlert(app)
                    // The wait of 6 s is longer than DROP_GRACE_MS (5 s), so the second checkAlert
                    // can get past the grace period that the first check started.
                    try { Thread.sleep(6_000) } catch (_: InterruptedException) { return@Thread }
                }
                checkAlert(app)
                notifyWidgets(app)
            } catch (e: Throwable) { Log.w(TAG, "applyMode failed: ${e.message}") }
        }, "calvotia-net-mode").apply { isDaemon = true }.start()
    }

    const val ACTION_WIDGET_MODE_CHANGED = "expo.modules.downloadssaver.PCW_MODE_CHANGED"

    // ===== NO-OPS ==============================================================
    /** Kept for existing callers; they do nothing. */
    fun hold(context: Context, name: String, on: Boolean) { /* kept as a signal only */ }
    fun setBackgroundNeed(context: Context, name: String, on: Boolean) { /* kept as a signal only */ }
    fun touch(context: Context) { /* kept as a signal only */ }
}
