/*
 * Exercises the wireless debugging port finder and the network gate through saver calls, feeding
 * the Robolectric NSD shadow by hand. found plays two NSD callbacks in order, first discovery of a
 * service of the given type and then its resolution to the loopback host and a port, idling the
 * looper after each so the module's handlers run. The gate test switches the phone's transport
 * through PhoneNetwork and reads canReach, the onNetworkGate events and the reason text. tearDown
 * stops the finder and the gate before closing the rig.
 */
package expo.modules.downloadssaver

import android.content.Context
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.InetAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.PhoneNetwork
import testrig.Rig

/** Jobs 28 and 29: wireless debugging ports reported to the PC, and the network gate. */
@RunWith(RobolectricTestRunner::class)
class PhoneNetworkJobsTest {
  private lateinit var rig: Rig

  @After fun tearDown() {
    AdbPortFinder.stop()
    NetworkGate.stop()
    rig.close()
  }

  private fun found(type: String, port: Int) {
    val nsd = shadowOf(rig.app.getSystemService(Context.NSD_SERVICE) as NsdManager)
    val info = NsdServiceInfo().apply { serviceName = "adb-phone"; serviceType = type }
    // The !! fails unless a discovery listener for this type is registered, so adbStart and an
    // idle must come before found.
    nsd.getDiscoveryListeners(type)!!.forEach { it.onServiceFound(info) }
    Rig.idle()
    // The resolved service has the loopback host and the given port; the test gives the pairing
    // type 37001 and the connect type 40123.
    val resolved = NsdServiceInfo().apply { serviceName = "adb-phone"; serviceType = type; host = InetAddress.getLoopbackAddress(); this.port = port }
    nsd.getResolveListeners(info)!!.forEach { it.onServiceResolved(resolved) }
    Rig.idle()
  }

  @Test
  fun discoveredPortsReachThePc() {
    rig = Rig()
    rig.connected()
    rig.callSaver("clipboardSave", mapOf("baseUrl" to "http://192.0.2.1:8080", "token" to rig.pc.token, "peer" to rig.pc.pcId, "reset" to true))
    rig.callSaver("adbStart")
    Rig.idle()
    found("_adb-tls-pairing._tcp", 37001)
    found("_adb-tls-connect._tcp", 40123)
    // Polls the PC's recorded hint until its connectPort is 40123; the pairingPort 37001 must be
    // in that same hint.
    Rig.waitFor(what = "hint") { rig.pc.adbHint?.optInt("connectPort") == 40123 }
    assertEquals(37001, rig.pc.adbHint!!.getInt("pairingPort"))
    assertEquals(40123, (rig.callSaver("adbStatus") as Map<*, *>)["connectPort"])

    // With the hint no longer supported by the PC, a fresh adbStart ends with this error text in
    // adbStatus; the wait is named after a 404 status.
    rig.pc.adbHintSupported = false
    rig.callSaver("adbStart")
    Rig.waitFor(what = "404 message") { (rig.callSaver("adbStatus") as Map<*, *>)["error"] == "Update PC Link on your PC" }
    rig.callSaver("adbStop")
    Rig.idle()
    // adbStop plus an idle must leave the finder not running.
    assertFalse(AdbPortFinder.running)
  }

  @Test
  fun gateClosesOnlyWhenEveryNetworkIsGone() {
    rig = Rig()
    rig.callSaver("networkGateStart")
    PhoneNetwork.set(rig.app, NetworkCapabilities.TRANSPORT_WIFI)
    // Wi-Fi and cellular each count as reachable on their own, and the gate has already emitted an
    // onNetworkGate event.
    assertEquals(true, rig.callSaver("canReach", "http://pc"))
    assertTrue(rig.events("onNetworkGate").isNotEmpty())
    PhoneNetwork.set(rig.app, NetworkCapabilities.TRANSPORT_CELLULAR)
    assertEquals(true, rig.callSaver("canReach", "http://pc"))
    // Only with no network at all does canReach turn false, and the last emitted event carries
    // canReach false.
    PhoneNetwork.set(rig.app, null)
    assertEquals(false, rig.callSaver("canReach", "http://pc"))
    assertEquals(false, rig.events("onNetworkGate").last()["canReach"])
    assertEquals("Waiting for a network", rig.callSaver("reasonWhyNot", "http://pc"))
  }
}
