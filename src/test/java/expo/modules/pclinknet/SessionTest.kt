/*
 * Tests the session's phases and stop reasons, the master switch and Wi-Fi only, all through the
 * module. The session state is read as JSON from the session call and polled with stoppedWith
 * until it reaches the expected phase and reason. Phase changes also reach the app as onSession
 * events and the widget as ACTION_SESSION broadcasts. The stop-reason test sets up each cause in
 * turn and clears it before the next, so only one cause is active at a time.
 */
package expo.modules.pclinknet

import android.net.NetworkCapabilities
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.EngineStandIn
import standin.PhoneNetwork
import testrig.Rig

/** Jobs 5, 6 and 7: the session, the master switch and Wi-Fi only, through the module. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
  private lateinit var rig: Rig

  @After fun tearDown() = rig.close()

  private fun session() = JSONObject(rig.call("session") as String)
  /**
   * Polls until the session is stopped with exactly this reason.
   */
  private fun stoppedWith(reason: String) =
    Rig.waitFor(what = "stop with $reason") { session().let { it.getString("phase") == "stopped" && it.getString("reason") == reason } }

  @Test
  fun connectPublishesEachPhaseToTheAppAndTheWidget() {
    rig = Rig()
    rig.connected()
    // Phases in the order they were emitted: the first is starting and the last is connected.
    val phases = rig.events("onSession").map { it["phase"] }
    assertEquals("starting", phases.first())
    assertEquals("connected", phases.last())
    // The widget gets each phase as a broadcast carrying the session JSON.
    val widget = shadowOf(rig.app).broadcastIntents.filter { it.action == PcSession.ACTION_SESSION }
    assertEquals("connected", JSONObject(widget.last().getStringExtra("session")!!).getString("phase"))
    assertEquals("connected", session().getString("phase"))
  }

  @Test
  fun stopReasons() {
    // Unlicensed, pairing's session stops as signed_out.
    rig = Rig(licensed = false)
    rig.call("pair", rig.pc.newPairingCode())
    stoppedWith("signed_out")
    NetPrefs.setLicensed(rig.app, true)
    // An empty link peer makes the next connect stop as not_paired.
    NetPrefs.setLinkPeer(rig.app, "")
    rig.call("connect", "test")
    stoppedWith("not_paired")
    NetPrefs.setLinkPeer(rig.app, rig.pc.pcId)
    rig.pc.stop()
    rig.call("connect", "test")
    stoppedWith("pc_offline")
    // Restoring the peer but removing the network gives no_network over pc_offline.
    PhoneNetwork.set(rig.app, null)
    rig.call("connect", "test")
    stoppedWith("no_network")
    PhoneNetwork.set(rig.app, NetworkCapabilities.TRANSPORT_CELLULAR)
    NetPrefs.setWifiOnly(rig.app, true)
    rig.call("connect", "test")
    // Cellular with Wi-Fi only on stops as wifi_only.
    stoppedWith("wifi_only")
    rig.call("stop", "user")
    stoppedWith("user")
  }

  @Test
  fun aLostLinkReconnects() {
    rig = Rig()
    rig.connected()
    val port = rig.pc.port
    rig.pc.stop()
    Rig.waitFor(what = "reconnecting") { rig.events("onSession").any { it["phase"] == "reconnecting" } }
    rig.pc.start(port)
    Rig.waitFor(what = "connected again") { PcSession.isConnected && rig.events("onSession").last()["why"] == "" }
    // A stop while the link is being won back holds, even when the PC answers again.
    rig.pc.stop()
    Rig.waitFor(what = "reconnecting again") { rig.events("onSession").last()["phase"] == "reconnecting" }
    rig.call("stop", "user")
    rig.pc.start(port)
    // Gives any reconnect attempt time to happen, so the assertions show that the user stop held.
    Thread.sleep(4000)
    assertEquals("user", session().getString("reason"))
    assertEquals("stopped", rig.events("onSession").last()["phase"])
  }

  @Test
  fun masterOffStopsEverythingAndOnConnects() {
    rig = Rig()
    rig.connected()
    rig.call("setMaster", false)
    // Master off sets the phase to off at once, with no wait.
    assertEquals("off", session().getString("phase"))
    // The widget is told the mode changed.
    assertTrue(shadowOf(rig.app).broadcastIntents.any { it.action == NetEngine.ACTION_WIDGET_MODE_CHANGED })
    rig.call("setMaster", true)
    Rig.waitFor(what = "connected after on") { PcSession.isConnected }
  }

  @Test
  fun wifiOnlyReportsTheDropReasonAndTheMode() {
    rig = Rig(network = NetworkCapabilities.TRANSPORT_CELLULAR)
    rig.connected()
    rig.call("setWifiOnly", true)
    assertEquals(mapOf("wifiOnly" to true), rig.events("onConnectionMode").last())
    // On cellular with Wi-Fi only, the drop reason is that the phone left Wi-Fi.
    assertEquals(NetEngine.REASON_LEFT_WIFI, NetEngine.dropReason(rig.app))
    // The engine is switched to LAN-only.
    Rig.waitFor(what = "engine lan-only") { EngineStandIn.latest()!!.lanOnly }
    // On Wi-Fi with no local path to the PC, the engine reports the path blocked.
    PhoneNetwork.set(rig.app, NetworkCapabilities.TRANSPORT_WIFI)
    // Waits up to 2000 ms for the engine to start on Wi-Fi.
    NetEngine.ensureStarted(rig.app, 2000)
    assertEquals(NetEngine.REASON_NO_WIFI_PATH, NetEngine.dropReason(rig.app))
    rig.call("setWifiOnly", false)
    assertFalse(NetPrefs.isWifiOnly(rig.app))
    // With Wi-Fi only off, there is no drop reason.
    assertEquals(null, NetEngine.dropReason(rig.app))
  }
}
