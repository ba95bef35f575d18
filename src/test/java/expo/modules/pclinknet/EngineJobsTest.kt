package expo.modules.pclinknet

import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.NetworkCapabilities
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import standin.EngineStandIn
import standin.PhoneNetwork
import testrig.Rig

/** Jobs 8, 9, 16 and 17: self-heal, the network watch, wake on PC online and app integrity. */
@RunWith(RobolectricTestRunner::class)
class EngineJobsTest {
  private lateinit var rig: Rig

  @After fun tearDown() {
    // Left nonzero, this would make the next test's engine starts fail too.
    EngineStandIn.failStarts = 0
    rig.close()
  }

  @Test
  fun threeFailedStartsHealTheEngineOncePer90Seconds() {
    rig = Rig()
    NetEngine.get(rig.app).pair(rig.pc.newPairingCode())
    val before = EngineStandIn.latest()
    File(rig.app.cacheDir, "shared-uploads").mkdirs()
    File(rig.app.cacheDir, "engine-cache").writeText("stale")
    EngineStandIn.failStarts = 3
    // runCatching swallows each failed start; after the third failure the engine is rebuilt, so
    // latest() returns a new, running instance.
    repeat(3) { runCatching { rig.call("startEngine") } }
    assertNotSame(before, EngineStandIn.latest())
    assertTrue(EngineStandIn.latest()!!.running)
    // The heal deletes the engine's cache file but leaves shared-uploads in place.
    assertFalse(File(rig.app.cacheDir, "engine-cache").exists())
    assertTrue(File(rig.app.cacheDir, "shared-uploads").exists())
    // A second heal straight after the first is refused, because the 90-second gap between heals
    // has not passed.
    assertFalse(NetEngine.selfHeal(rig.app, "again"))
    // A working start in between resets the count.
    EngineStandIn.failStarts = 2
    repeat(2) { runCatching { rig.call("startEngine") } }
    rig.call("startEngine")
    EngineStandIn.failStarts = 1
    runCatching { rig.call("startEngine") }
    // Trace: two failures give 2, the working start resets the count to 0, and one more failure
    // leaves 1, so no heal is triggered.
    assertEquals(1, Rig.field(NetEngine, "startFailures"))
  }

  @Test
  fun networkChangeReachesTheEngineOnceAndTheApp() {
    rig = Rig()
    // Reading module makes the host create the modules and attach the event listener, so the
    // coming network change is recorded.
    rig.module
    rig.call("refreshDns")
    val engine = EngineStandIn.latest()!!
    // Push count before the change, used to show that the change reaches the engine.
    val pushes = engine.networkPushes
    PhoneNetwork.set(rig.app, NetworkCapabilities.TRANSPORT_CELLULAR)
    assertEquals(mapOf("transport" to "cellular"), rig.events("onNetworkChanged").last())
    val afterChange = engine.networkPushes
    assertTrue(afterChange > pushes)
    rig.call("refreshDns")
    // A refresh with no new network must not push again, which is the "once" in the test name.
    assertEquals(afterChange, engine.networkPushes)
    PhoneNetwork.set(rig.app, null)
    // A null network is reported to the app as transport "none".
    assertEquals("none", rig.events("onNetworkChanged").last()["transport"])
    PhoneNetwork.set(rig.app, NetworkCapabilities.TRANSPORT_ETHERNET)
    assertEquals("ethernet", NetworkSnapshot.transport(rig.app))
  }

  @Test
  fun pushTokenRegistersOnceAndPcOnlineConnects() {
    rig = Rig()
    rig.connected()
    val engine = EngineStandIn.latest()!!
    Rig.waitFor(what = "push token") { engine.pushToken.isNotEmpty() }
    // Stopping the session by user gives the pc_online push something to restart.
    rig.call("stop", "user")
    val service = Robolectric.buildService(PcPushService::class.java).create().get()
    service.onMessageReceived(RemoteMessage(mapOf("type" to "pc_online", "node" to "pc-other")))
    // The pause gives a wrongful start time to show before the assertion.
    Thread.sleep(300)
    assertFalse(PcSession.isActive)
    service.onMessageReceived(RemoteMessage(mapOf("type" to "pc_online", "node" to rig.pc.pcId)))
    Rig.waitFor(what = "connected on push") { PcSession.isConnected }
    rig.call("setMaster", false)
    // Turning the master switch off clears the registered push token.
    assertEquals("", engine.pushToken)
  }

  @Test
  fun integrityReportsThePackageAndRefusesOtherCertificates() {
    rig = Rig()
    // With no signing info set up yet, the signature check fails.
    assertFalse(AppIntegrity.signatureOk(rig.app))
    // An arbitrary 64-byte certificate, not the one the app accepts.
    val cert = Signature(ByteArray(64) { it.toByte() })
    val info = Shadow.newInstanceOf(SigningInfo::class.java)
    Shadow.extract<ShadowSigningInfo>(info).setSignatures(arrayOf(cert))
    Shadow.extract<ShadowSigningInfo>(info).setPastSigningCertificates(arrayOf(cert))
    // Robolectric's stored package info now reports this certificate, so integrityInfo reads it.
    shadowOf(rig.app.packageManager).getInternalMutablePackageInfo(rig.app.packageName).signingInfo = info
    val json = JSONObject(rig.call("integrityInfo") as String)
    // Expected signer: the lowercase hex SHA-256 of the certificate bytes, 64 characters long.
    val sha = MessageDigest.getInstance("SHA-256").digest(cert.toByteArray()).joinToString("") { "%02x".format(it) }
    assertEquals(sha, json.getJSONArray("signers").getString(0))
    assertEquals("com.weltarel.calvotia", json.getString("packageName"))
    assertEquals("1.0.0", json.getString("versionName"))
    assertFalse(json.getBoolean("signatureOk"))
  }
}
