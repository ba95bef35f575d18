package expo.modules.pclinknet

import calvotia.online.net.ldmobile.Ldmobile
import expo.modules.downloadssaver.NetBridge
import expo.modules.kotlin.exception.CodedException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.EngineStandIn
import testrig.Rig

/** Jobs 2, 3 and 4: pairing by code, engine control and reaching the PC, through the module. */
@RunWith(RobolectricTestRunner::class)
class ModuleEngineTest {
  private lateinit var rig: Rig

  @After fun tearDown() = rig.close()

  /**
   * Opens a GET to /api/health on the loopback port and returns the HTTP status, disconnecting in
   * finally even when reading the status throws.
   */
  private fun health(port: Int) = (URL("http://127.0.0.1:$port/api/health").openConnection() as HttpURLConnection).run {
    try { responseCode } finally { disconnect() }
  }

  @Test
  fun pairByCodeStoresThePcAndConnects() {
    rig = Rig()
    val peer = rig.call("pair", rig.pc.newPairingCode())
    assertEquals(rig.pc.pcId, peer)
    assertTrue(NetPrefs.hasPairedPc(rig.app))
    assertEquals(rig.pc.pcId, NetPrefs.linkPeer(rig.app))
    Rig.waitFor(what = "connected") { PcSession.isConnected }
    assertTrue(rig.call("isSetUp") as Boolean)
    // A second engine over the same data dir is still paired.
    assertTrue(Ldmobile.newNet(java.io.File(rig.app.filesDir, "calvotia-net").path, "again").isSetUp())
  }

  @Test
  fun badCodeAndMasterOffReject() {
    rig = Rig()
    // A bad code surfaces as ERR_UNEXPECTED and stores nothing.
    try { rig.call("pair", "NOPE1234"); fail() } catch (e: CodedException) { assertEquals("ERR_UNEXPECTED", e.code) }
    assertFalse(NetPrefs.hasPairedPc(rig.app))
    // errorCode maps the engine's error message to a short code for the app.
    assertEquals("bad_code", rig.call("errorCode", "invalid pairing code"))
    NetPrefs.setMasterOn(rig.app, false)
    try { rig.call("pair", rig.pc.newPairingCode()); fail() } catch (e: CodedException) { assertEquals("PC Link is turned off", e.message) }
  }

  @Test
  fun engineControlFollowsTheEngine() {
    rig = Rig()
    // The activation blob is set before the engine exists, and NetEngine.get hands it over when it
    // creates the engine.
    rig.call("setActivation", "blob-1")
    NetEngine.get(rig.app)
    assertEquals("blob-1", EngineStandIn.latest()!!.activation)
    // A successful startEngine returns null.
    assertNull(rig.call("startEngine"))
    assertEquals("online", JSONObject(rig.call("status") as String).getString("state"))
    rig.call("stopEngine")
    assertEquals("stopped", JSONObject(rig.call("status") as String).getString("state"))
    // Not set up: ensureStarted refuses.
    assertFalse(rig.call("ensureStarted", 1000.0) as Boolean)
    // refreshDns with nothing set up must simply not throw.
    rig.call("refreshDns")
    // Master off: a start is not allowed.
    NetPrefs.setMasterOn(rig.app, false)
    rig.call("startEngine")
    assertEquals("stopped", JSONObject(rig.call("status") as String).getString("state"))
  }

  @Test
  fun forwardAndPortForReachThePc() {
    rig = Rig()
    val peer = rig.connected()
    // forward returns a loopback port that leads to the paired PC.
    val port = (rig.call("forward", peer) as Int)
    assertEquals(200, health(port))
    // portFor, with a 3000 ms wait, returns the port that is already forwarded.
    assertEquals(port, rig.call("portFor", peer, 3000.0))
    assertEquals("relay", JSONObject(rig.call("pathJson", peer) as String).getString("path"))
    // A LAN base URL is rewritten to the forwarded loopback port when a peer is given.
    assertEquals("http://127.0.0.1:$port", NetBridge.resolveBaseUrl(rig.app, "http://192.0.2.1:8080", peer))
    assertTrue(NetEngine.probePc(rig.app))
    rig.call("unforward", peer)
    // Forwarding to a peer that is not paired throws.
    try { rig.call("forward", "someone-else"); fail() } catch (_: CodedException) {}
    // An empty peer gets port 0.
    assertEquals(0, rig.call("portFor", "", 3000.0))
    rig.pc.stop()
    assertFalse(NetEngine.probePc(rig.app))
  }
}
