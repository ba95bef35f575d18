package testrig

import android.app.Application
import android.net.NetworkCapabilities
import android.os.Looper
import expo.modules.downloadssaver.PcWidgetLive
import expo.modules.kotlin.ModuleHost
import expo.modules.pclinknet.LanPairing
import expo.modules.pclinknet.NetPrefs
import expo.modules.pclinknet.PcSession
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.PcStandIn
import standin.PhoneNetwork

/**
 * One phone for a test: the app's process-wide objects set back to a fresh start, the phone on a
 * network, the PC stand-in running, and the module as the JavaScript bundle holds it.
 */
class Rig(licensed: Boolean = true, network: Int? = NetworkCapabilities.TRANSPORT_WIFI) {
  val app: Application
  val pc: PcStandIn = PcStandIn().start()
  val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>?>>()
  private var hosts: Map<String, ModuleHost>? = null

  init {
    freshProcess()
    app = RuntimeEnvironment.getApplication()
    PhoneNetwork.set(app, network)
    if (licensed) NetPrefs.setLicensed(app, true)
  }

  /** The app's modules by name, as the host creates them from the app's package list. */
  private fun host(name: String): ModuleHost = (hosts ?: ModuleHost.forApp(app).associateBy { it.name }.also { all ->
    all.values.forEach { h -> h.listeners.add { n, body -> events.add(n to body) } }
    hosts = all
  }).getValue(name)

  val module: ModuleHost get() = host("CalvotiaNet")
  val saver: ModuleHost get() = host("DownloadsSaver")

  fun call(fn: String, vararg args: Any?): Any? = module.call(fn, *args)
  fun callSaver(fn: String, vararg args: Any?): Any? = saver.call(fn, *args)

  fun events(name: String) = events.filter { it.first == name }.map { it.second.orEmpty() }

  /** Pairs with a fresh code and waits for the session to connect. */
  fun connected(): String {
    val peer = call("pair", pc.newPairingCode()) as String
    waitFor { PcSession.isConnected }
    return peer
  }

  fun close() {
    // The session's worker ends once the master switch is off.
    NetPrefs.setMasterOn(app, false)
    PcSession.off(app)
    (field(PcSession, "worker") as Thread?)?.join(10_000)
    hosts?.values?.forEach { it.destroy() }
    LanPairing.stop()
    PcWidgetLive.stop(app)
    pc.stop()
    idle()
    set("expo.modules.pclinknet.AppVisibility", "installed" to false)
  }

  companion object {
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls [cond] for up to [ms], running the main looper in between; Android's clock, which
     * Robolectric holds still, moves on with the real one meanwhile.
     */
    fun waitFor(ms: Long = 20_000, what: String = "condition", cond: () -> Boolean) {
      val end = System.currentTimeMillis() + ms
      var last = System.currentTimeMillis()
      while (System.currentTimeMillis() < end) {
        val now = System.currentTimeMillis()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
        last = now
        if (cond()) return
        Thread.sleep(50)
      }
      idle()
      assertTrue("timed out waiting for $what", cond())
    }

    fun field(owner: Any, name: String): Any? {
      val cls = if (owner is Class<*>) owner else owner.javaClass
      return cls.getDeclaredField(name).apply { isAccessible = true }.get(null)
    }

    private fun set(cls: String, vararg values: Pair<String, Any?>) {
      val c = Class.forName(cls)
      for ((name, v) in values) {
        val f = c.getDeclaredField(name).apply { isAccessible = true }
        if (v == CLEAR) (f.get(null) as MutableCollection<*>).clear() else f.set(null, v)
      }
    }

    private val CLEAR = Any()

    /** The app's process-wide objects as a new process has them. */
    fun freshProcess() {
      set("expo.modules.pclinknet.PcSession", "snap" to null, "wanted" to false, "doubted" to false, "proofAt" to 0L,
        "lastAsk" to 0L, "visibilityWatched" to false, "worker" to null, "listeners" to CLEAR)
      set("expo.modules.pclinknet.NetEngine", "net" to null, "startFailures" to 0, "lastHealAt" to 0L, "healing" to false,
        "alertedReason" to null, "reasonSince" to 0L, "jsState" to "", "jsAt" to 0L, "activationToken" to "",
        "onMasterOff" to null, "onModeChanged" to null)
      // MainApplication installed AppVisibility on this test's application; close() lets the next one install it again.
      set("expo.modules.pclinknet.AppVisibility", "started" to 0, "foreground" to false, "listeners" to CLEAR)
      set("expo.modules.pclinknet.NetAlerts", "installed" to false, "shown" to null, "pendingDrop" to null, "everUp" to false, "downSince" to 0L)
      set("expo.modules.pclinknet.NetService", "instance" to null, "started" to false, "installed" to false, "appContext" to null)
      set("expo.modules.pclinknet.NetworkSnapshot", "watching" to false, "lastTransport" to null, "lastNet" to null,
        "lastJson" to null, "listener" to null)
      set("expo.modules.downloadssaver.TransferService", "installed" to false, "running" to false, "instance" to null,
        "latest" to null, "holdingConnection" to false)
      set("expo.modules.downloadssaver.ClipboardSyncService", "listener" to null, "running" to false)
      set("expo.modules.downloadssaver.PcWidgetApi", "appContext" to null)
      set("com.google.firebase.FirebaseApp", "default" to null)
      LanPairing.onInvite = null
      LanPairing.onPeers = null
    }
  }
}
