package expo.modules.pclinknet

import expo.modules.kotlin.exception.CodedException
import java.net.ServerSocket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testrig.Rig

/** Job 12: pairing with a PC on the local network, through the module. */
@RunWith(RobolectricTestRunner::class)
class LanPairingTest {
  private lateinit var rig: Rig

  @After fun tearDown() = rig.close()

  @Test
  fun seeAPcTakeItsInviteAndPairWithItsAnswer() {
    rig = Rig()
    // Binding port 0 lets the OS pick a free port; it is closed again so LanPairing can bind it.
    val free = ServerSocket(0)
    LanPairing.port = free.localPort
    free.close()
    rig.call("startLanPairing")
    rig.pc.announceTo(LanPairing.port)
    Rig.waitFor(what = "peer") { rig.events("onLanPeers").isNotEmpty() }
    val peer = JSONArray(rig.call("lanPeers") as String).getJSONObject(0)
    assertEquals(rig.pc.pcId, peer.getString("pcId"))
    assertEquals("127.0.0.1:${rig.pc.port}", peer.getString("address"))

    rig.pc.announceTo(LanPairing.port, invite = true)
    Rig.waitFor(what = "invite") { rig.events("onLanInvite").isNotEmpty() }
    assertEquals(mapOf("pcId" to rig.pc.pcId, "pcName" to rig.pc.name), rig.events("onLanInvite").single())

    rig.pc.lanAnswer = "pending"
    val requestId = JSONObject(rig.call("lanPair", rig.pc.pcId) as String).getString("requestId")
    assertEquals("pending", JSONObject(rig.call("lanPoll", requestId) as String).getString("status"))
    rig.pc.lanAnswer = "approved"
    val answer = JSONObject(rig.call("lanPoll", requestId) as String)
    assertEquals("approved", answer.getString("status"))
    // The code from the approved answer pairs through the normal pair call, which returns the PC's
    // id.
    assertEquals(rig.pc.pcId, rig.call("pair", answer.getString("code")))

    rig.call("stopLanPairing")
    // Stopping LAN pairing also empties the peer list.
    assertEquals("[]", rig.call("lanPeers"))
  }

  @Test
  fun unknownPcRejectsAndUnknownRequestIsUnknown() {
    rig = Rig()
    try { rig.call("lanPair", "pc-nowhere"); fail() } catch (e: CodedException) { assertEquals("ERR_LAN_PAIR", e.code) }
    assertEquals("unknown", JSONObject(rig.call("lanPoll", "no-such-request") as String).getString("status"))
  }
}
