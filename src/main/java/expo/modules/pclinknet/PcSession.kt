package expo.modules.pclinknet

import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.os.SystemClock
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

/**
 * Owns the PC connection session: one worker thread runs connect attempts with a fixed
 * time budget, watches a live connection, and publishes every state change to the
 * listeners and the widget.
 */
object PcSession {

    private const val TAG = "CalvotiaSession"
    enum class Phase { OFF, STOPPED, STARTING, FINDING, CONNECTING, CONNECTED, RECONNECTING }

    class Snap(
        val phase: Phase,
        val reason: String,   // stopped/offline reason code ("" when not applicable)
        val step: String,     // current step of the attempt ("" when none)
        val since: Long,      // monotonic ms: when this state began
        val endsAt: Long,     // monotonic ms: the attempt budget end; 0 = no attempt running
        val why: String,      // what triggered the attempt ("push", "notification", "lost", ...)
    ) {
        fun toMap(): Map<String, Any> = mapOf(
            "phase" to phase.name.lowercase(),
            "reason" to reason, "step" to step,
            "since" to wall(since).toDouble(), "endsAt" to wall(endsAt).toDouble(),
            "why" to why,
        )
        @Throws(JSONException::class)
        fun toJson(): String = JSONObject()
            .put("phase", phase.name.lowercase())
            .put("reason", reason)
            .put("step", step)
            .put("since", wall(since))
            .put("endsAt", wall(endsAt))
            .put("why", why)
            .toString()

        /**
         * Converts a monotonic time to wall-clock ms by moving it by the same distance from now.
         * Example: elapsedRealtime 100_000 and m 115_000 give currentTimeMillis + 15_000. A value
         * of 0 or less stays 0, so "no attempt" survives the conversion.
         */
        private fun wall(m: Long): Long =
            if (m <= 0L) 0L else System.currentTimeMillis() + (m - SystemClock.elapsedRealtime())
    }

    @Volatile private var snap: Snap? = null

    /**
     * The first call stores a resting frame: STOPPED when the master toggle is on, OFF otherwise.
     * Later calls return whatever was last published.
     */
    fun snapshot(context: Context): Snap =
        snap ?: Snap(
            if (NetPrefs.isMasterOn(context.applicationContext)) Phase.STOPPED else Phase.OFF,
            "", "", now(), 0, "",
        ).also { snap = it }

    /**
     * Before anything is published the session reads as STOPPED, so isActive is false.
     */
    fun phase(): Phase = snap?.phase ?: Phase.STOPPED
    val isConnected: Boolean get() = phase() == Phase.CONNECTED
    val isActive: Boolean
        get() { val p = phase(); return p != Phase.OFF && p != Phase.STOPPED }

    private val listeners = CopyOnWriteArrayList<(Snap) -> Unit>()
    fun addListener(fn: (Snap) -> Unit) { listeners.add(fn) }
    fun removeListener(fn: (Snap) -> Unit) { listeners.remove(fn) }

    @Volatile private var worker: Thread? = null
    private val signal = Semaphore(0)
    private val lock = Any()
    @Volatile private var wanted = false
    @Volatile private var wantedWhy = ""

    // Connection watching.
    @Volatile private var doubted = false
    @Volatile private var proofAt = 0L
    private var lastAsk = 0L
    @Volatile private var lostWhy = ""
    @Volatile private var visibilityWatched = false

    const val ATTEMPT_MS = 15_000L
    private const val STOP_MARGIN_MS = 800L
    private const val ASK_SCREEN_ON_MS = 5_000L
    private const val ASK_SCREEN_OFF_MS = 30_000L
    private const val LOOK_MS = 2_000L
    /** An attempt without any transport for this long stops with "no_network". */
    private const val NO_NETWORK_STOP_MS = 3_000L
    /** Once the server reports the PC offline, the attempt stops after this long. */
    private const val PC_OFFLINE_STOP_MS = 6_000L
    private const val OFFLINE_ASK_MS = 2_000L
    /** A ping is evidence only if the tunnel produced it this recently. */
    private const val PROOF_MS = 4_000L

    /** Asks for a connection; the session decides whether a new attempt is needed. */
    fun connect(context: Context, why: String) {
        val app = context.applicationContext
        watchVisibility(app)
        if (!NetPrefs.isMasterOn(app)) {
            if (phase() != Phase.OFF) fullStop(app, Phase.OFF, "")
            return
        }
        // This shares the lock with the worker's take-or-quit step. The wish is either taken by
        // the running worker, or the worker has already cleared itself and ensureWorker starts a
        // new one.
        synchronized(lock) {
            if (isActive) {
                // Already running: a connect on a live connection clears any pending
                // doubt, and the worker is woken either way.
                if (isConnected) doubted = false
                signal.release(); return
            }
            wanted = true; wantedWhy = why
            ensureWorker(app)
        }
        // Released outside the lock; it cuts short a worker nap so the new wish is seen at once.
        signal.release()
    }

    /**
     * Pushed: the PC says it is online. Connects only if the node is the paired PC; the
     * check works both ways because either id may be a prefix of the other.
     */
    fun onPcOnline(context: Context, node: String) {
        val app = context.applicationContext
        if (!NetPrefs.isMasterOn(app) || !NetPrefs.isLicensed(app) || !NetPrefs.hasPairedPc(app)) return
        val peer = NetPrefs.linkPeer(app); if (peer.isBlank() || node.isBlank()) return
        // Ids match exactly or by a "-" suffix in either direction. "abc" matches "abc-2", but
        // "abcd" does not.
        if (!(node == peer || node.startsWith("$peer-") || peer.startsWith("$node-"))) return
        android.util.Log.i(TAG, "pushed: the PC is online again; connecting")
        connect(app, "push")
    }

    /** Cheap, from anywhere. Only ever ASKS: the worker checks on its next look. */
    fun doubt(context: Context, why: String) {
        if (!isActive) return
        doubted = true
        android.util.Log.i(TAG, "doubt: $why")
        signal.release()   // wakes the worker
    }

    /** Tunnel evidence: something got through. */
    fun proof() {
        // Only the time is recorded; watchOnce and attempt decide whether it is recent enough to
        // count.
        proofAt = now()
        // Only a running attempt is woken by it.
        if (phase() == Phase.STARTING || phase() == Phase.FINDING
            || phase() == Phase.CONNECTING || phase() == Phase.RECONNECTING) signal.release()
    }

    /** Screen on: the moment to ask whether a live connection survived. */
    fun screenOn(context: Context) {
        if (isConnected) signal.release()
    }

    /** Stop from the UI: no more attempts, and the session stops. */
    fun stop(context: Context, reason: String) {
        val app = context.applicationContext
        synchronized(lock) { wanted = false }
        fullStop(app, if (NetPrefs.isMasterOn(app)) Phase.STOPPED else Phase.OFF, reason)
    }

    /** The master toggle went off: stop everything. */
    fun off(context: Context) {
        val app = context.applicationContext
        synchronized(lock) { wanted = false }
        fullStop(app, Phase.OFF, "")
    }

    // ---- the owner itself ----

    private fun ensureWorker(app: Context) {
        val w = worker
        if (w != null && w.isAlive) return
        val thread = Thread({ run(app) }, "calvotia-session")
        thread.isDaemon = true
        worker = thread
        thread.start()
    }

    private fun run(app: Context) {
        try {
            while (NetPrefs.isMasterOn(app)) {
                when (phase()) {
                    Phase.CONNECTED -> {
                        // A false from watchOnce goes straight into a reconnect attempt without
                        // waiting for a new connect call.
                        if (!watchOnce(app)) {
                            android.util.Log.i(TAG, "connection lost: $lostWhy")
                            attempt(app, reconnect = true, why = "lost")
                        }
                        // watch returns quickly; loop around and look again
                    }
                    else -> {
                        val take: Boolean
                        // Taking the wish and clearing the worker happen under the same lock as
                        // connect.
                        synchronized(lock) { take = wanted; wanted = false
                            if (!take) worker = null }
                        if (!take) return
                        attempt(app, reconnect = false, why = wantedWhy)
                    }
                }
            }
            // Reached only when the master toggle is found off at the top of the loop.
            fullStop(app, Phase.OFF, "")
        } catch (t: Throwable) {
            android.util.Log.w(TAG, "session worker failed: ${t.message}")
            fullStop(app, Phase.STOPPED, "unreachable")
            synchronized(lock) { worker = null }
        }
    }

    /** One attempt, one budget, measured on the monotonic clock from here. */
    private fun attempt(app: Context, reconnect: Boolean, why: String) {
        val begun = now()
        // The budget keeps STOP_MARGIN_MS back from ATTEMPT_MS: begun 1_000 gives ends 15_200.
        val ends = begun + ATTEMPT_MS - STOP_MARGIN_MS
        android.util.Log.i(TAG, "attempt start (${if (reconnect) "reconnect" else "connect"}, why=$why, max ${ATTEMPT_MS / 1000} s)")
        publish(app, Snap(if (reconnect) Phase.RECONNECTING else Phase.STARTING, "", "starting", begun, ends, why))
        NetService.start(app)   // the running-app notification
        NetService.showText(app, if (reconnect) "Reconnecting to your PC…" else "Connecting to your PC…")

        // -1 stays in the log when the engine never came up.
        var engineAt = -1L
        var noNetSince = 0L
        var offlineSince = 0L
        var started = false
        var healed = false

        while (true) {
            // A stop from the UI or the master toggle ends the attempt where it stands.
            if (!isActive) return
            if (now() >= ends) break
            if (!NetPrefs.isMasterOn(app)) { fullStop(app, Phase.OFF, ""); return }
            if (!NetPrefs.isLicensed(app)) { fullStop(app, Phase.STOPPED, "signed_out"); return }
            val peer = NetPrefs.linkPeer(app)
            val engine = runCatching { NetEngine.get(app) }.getOrNull()

            if (!NetPrefs.hasPairedPc(app) || peer.isBlank() || engine == null || !engine.isSetUp()) {
                fullStop(app, Phase.STOPPED, "not_paired"); return
            }

            // Without a transport nothing can start: wait for one, but give up once it
            // has been gone for NO_NETWORK_STOP_MS.
            if (NetworkSnapshot.transport(app) == "none") {
                if (noNetSince == 0L) noNetSince = now()
                step(app, reconnect, "waiting_network", begun, ends, why)
                if (now() - noNetSince >= NO_NETWORK_STOP_MS) {
                    fullStop(app, Phase.STOPPED, "no_network"); return
                }
                napUntil(700, ends)
                continue
            }
            noNetSince = 0L

            // Only-Wi-Fi forbids the current network.
            if (!NetEngine.allowed(app)) { fullStop(app, Phase.STOPPED, "wifi_only"); return }

            if (!started) {
                step(app, reconnect, "starting", begun, ends, why)
                // Cap the engine's own wait by what is left of the budget.
                val waitCap = minOf(8_000L, (ends - now()).coerceAtLeast(500L))
                started = NetEngine.ensureStarted(app, waitCap)
                // Offset from begun, used only in the "connected" log.
                if (started) engineAt = now() - begun
            }
            if (!started) {
                // Self-heal once, and only after the engine has failed to start for 6 s.
                if (!healed && now() - begun > 6_000) { NetEngine.selfHeal(app, "the connection could not be started"); healed = true }
                napUntil(300, ends)
                continue
            }

            step(app, reconnect, "finding", begun, ends, why)
            // The server's word about the PC: "offline" for PC_OFFLINE_STOP_MS ends the
            // attempt.
            var verdict = runCatching { engine.serverPeerOnline(peer) }.getOrDefault("unknown")
            if (verdict == "offline") {
                if (offlineSince == 0L) offlineSince = now()
                step(app, reconnect, "pc_offline", begun, ends, why)
                if (now() - offlineSince >= PC_OFFLINE_STOP_MS) {
                    fullStop(app, Phase.STOPPED, "pc_offline"); return
                }
            } else {
                offlineSince = 0L   // the verdict flipped; start counting fresh
            }

            step(app, reconnect, "connecting", begun, ends, why)
            // Fresh tunnel proof answers for free; otherwise the PC is probed.
            val remaining = ends - now()
            // Under 300 ms is too little for a probe; the attempt ends with the reason chosen
            // below.
            if (remaining < 300) break
            val proofAge = now() - proofAt
            // After a reconnect, proof from before the attempt does not count.
            val oldProof = reconnect && proofAt < begun
            // Proof counts only if under 3 s old, the server does not say offline, and, for a
            // reconnect, it is newer than this attempt.
            val proofFresh = verdict != "offline" && proofAge < 3_000 && !oldProof
            // The probe is capped at 2.5 s or the remaining budget, whichever is smaller.
            val alive = proofFresh || NetEngine.probePc(app, remaining.coerceAtMost(2500).toInt())
            if (alive) {
                if (!proofFresh) proofAt = now()   // the probe's answer is evidence too
                android.util.Log.i(TAG, "connected after ${now() - begun} ms (engine ready at $engineAt ms; ${if (proofFresh) "proof $proofAge ms old" else "the PC answered"}; why=$why)")
                // Even with the PC answering, a drop the engine reports ends the attempt as
                // "wifi_only".
                if (NetEngine.dropReason(app) != null) {
                    fullStop(app, Phase.STOPPED, "wifi_only"); return
                }
                connected(app); return
            }
            napUntil(350, ends)
        }
        // The budget ran out: "pc_offline" if the server's offline verdict was still standing at
        // its last check, else "unreachable".
        fullStop(app, Phase.STOPPED, if (offlineSince != 0L) "pc_offline" else "unreachable")
    }

    private fun napUntil(ms: Long, ends: Long) {
        // Never naps past the budget end; once it has passed, there is no nap at all.
        val wait = minOf(ms, ends - now())
        if (wait > 0) nap(wait)
    }

    private fun step(app: Context, reconnect: Boolean, step: String, since: Long, ends: Long, why: String) {
        // During a reconnect every step shows as RECONNECTING; the step itself is kept.
        val ph = if (reconnect) Phase.RECONNECTING else when (step) {
            "finding" -> Phase.FINDING
            "starting", "waiting_network" -> Phase.STARTING
            "pc_offline" -> Phase.FINDING
            else -> Phase.CONNECTING
        }
        val s = snap
        // Publish only frames that change something, and none once the session was stopped.
        if (s != null && (!isActive || s.phase == ph && s.step == step)) return
        publish(app, Snap(ph, "", step, since, ends, why))
    }

    private fun connected(app: Context) {
        // Stopped while the PC was being asked: the stop stands.
        if (!isActive) return
        // Makes the first watch skip asking until a full gap has passed, unless proof is stale and
        // doubt or a server offline forces it.
        lastAsk = now()   // the next question waits a full gap
        doubted = false
        // A pending network-wait rescue is no longer needed.
        NetRescue.cancelNetworkWait(app)
        NetAlerts.clearDropped(app)   // a standing "dropped" alert means nothing now
        publish(app, Snap(Phase.CONNECTED, "", "", now(), 0, ""))
        NetService.start(app)
        NetService.showText(app, "Connected to your PC")
        PcPush.ensureRegistered(app)
    }

    /**
     * One look at a live connection. Returns false when the connection has been lost.
     */
    private fun watchOnce(app: Context): Boolean {
        nap(LOOK_MS)
        // Returns true here and below so the run loop decides; its loop condition handles the
        // master being off.
        if (!NetPrefs.isMasterOn(app)) return true
        if (phase() != Phase.CONNECTED) return true   // owned elsewhere now: retry, stop, or off
        if (NetworkSnapshot.transport(app) == "none") {   // the network is gone
            lostWhy = "no network"; return false
        }
        // Only-Wi-Fi now forbids the path, or the engine dropped it.
        if (!NetEngine.allowed(app) || NetEngine.dropReason(app) != null) {
            lostWhy = "Only Wi-Fi and no Wi-Fi path"; return false
        }
        val peer = NetPrefs.linkPeer(app)
        // The server's word about the PC only shortens the wait before asking; it never
        // declares the loss by itself.
        val serverOffline = runCatching {
            if (NetEngine.hasEngine()) NetEngine.get(app).serverPeerOnline(peer) == "offline" else false
        }.getOrDefault(false)
        lostWhy = if (serverOffline)
            "the sign-up service says the PC went offline and the PC did not answer"
        else "the PC did not answer"

        // Ask the PC when doubted, or when proof is stale and the gap has passed; a
        // server "offline" shortens the gap to LOOK_MS.
        val now = now()
        val gap = if (screenIsOn(app)) ASK_SCREEN_ON_MS else ASK_SCREEN_OFF_MS
        val freshProof = now - proofAt < PROOF_MS
        // Stays quiet unless doubted, or proof is stale and the gap has passed. A server "offline"
        // forces the ask once LOOK_MS has passed. Example: screen on, last ask 3 s ago, proof 6 s
        // old: skipped normally, asked when the server says offline.
        if (!doubted && (freshProof || now - lastAsk < gap) && (!serverOffline || now - lastAsk < LOOK_MS)) return true
        lastAsk = now
        // Ask the PC directly through the tunnel.
        if (NetEngine.probePc(app)) {
            doubted = false
            proofAt = now()   // the answer is proof
            return true
        }
        // One more probe before the connection counts as lost.
        nap(500)
        val alive = NetEngine.probePc(app)
        // Doubt is used up by this ask whatever the answer.
        doubted = false
        if (alive) proofAt = now()
        return alive
    }

    /**
     * Publish the final state and stop the notification; the engine stops too when the
     * app is in the background or the session is off.
     */
    private fun fullStop(app: Context, phase: Phase, reason: String) {
        // Read before publish, which replaces the phase this depends on.
        val wasActive = isActive
        publish(app, Snap(phase, reason, "", now(), 0, ""))
        runCatching { NetService.stop(app) }
        // Turned off: a pending network-wait rescue stands down with it.
        if (phase == Phase.OFF) NetRescue.cancelNetworkWait(app)
        // In the background the engine comes down every time; in the foreground it stays.
        if (!AppVisibility.foreground || phase == Phase.OFF) stopEngine(app)
        if (wasActive) android.util.Log.i(TAG, "stopped (${phase.name.lowercase()}${if (reason.isBlank()) "" else ": $reason"}); nothing runs until the next connect")
    }

    private fun stopEngine(app: Context) {
        runCatching { if (NetEngine.hasEngine()) NetEngine.get(app).stop() }
            .onFailure { android.util.Log.w(TAG, "engine stop failed: ${it.message}") }
    }

    /** Going to the background with no active session stops the engine. */
    private fun watchVisibility(app: Context) {
        if (visibilityWatched) return
        visibilityWatched = true
        AppVisibility.install(app)
        AppVisibility.addListener { fg ->
            if (!fg && !isActive) {
                // Stopped on its own thread so the visibility callback does not wait for the
                // engine.
                val t = Thread({ stopEngine(app) }, "calvotia-session-bg")
                t.isDaemon = true; t.start()
            }
        }
    }

    private fun publish(app: Context, s: Snap) {
        // Stored before listeners run, so phase() inside a listener already sees the new frame.
        snap = s
        // A throwing listener is skipped; the others and the widget still get the frame.
        for (l in listeners) runCatching { l(s) }
        // The widget gets the same frame.
        runCatching {
            app.sendBroadcast(Intent(ACTION_SESSION)
                .setClassName(app.packageName, "expo.modules.downloadssaver.PcWidgetProvider")
                .putExtra("session", s.toJson()))
        }
    }

    const val ACTION_SESSION = "expo.modules.downloadssaver.PCW_SESSION"

    private fun nap(ms: Long) {
        // Any permit delivered during the nap is a question; drain the extras so one
        // doubt is one wake, not three.
        try {
            // Returns early on the first permit; draining the rest keeps permits piled up by
            // several signals from cutting short later naps.
            if (signal.tryAcquire(ms, TimeUnit.MILLISECONDS)) signal.drainPermits()
        } catch (e: InterruptedException) {
        }
    }

    private fun screenIsOn(app: Context): Boolean =
        runCatching { (app.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive }
            .getOrDefault(true)

    /** Monotonic — never the wall clock. */
    private fun now(): Long = SystemClock.elapsedRealtime()
}
