package expo.modules.pclinknet

import android.content.Context
import android.os.Build
import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pairing with a PC on the local network. While started, it hears the PCs that announce
 * themselves on [port] ({"type":"announce"|"invite","pcId","name","port"} over UDP) and keeps them
 * as peers; an invite is handed to [onInvite]. [request] asks a PC to pair this phone over its
 * HTTP port, and [poll] reads the PC's answer; an approved answer carries the pairing code.
 */
object LanPairing {
  private const val TAG = "CalvotiaLan"

  /** The UDP port PCs announce themselves to. */
  @Volatile var port = 47990

  @Volatile var onInvite: ((String, String) -> Unit)? = null
  @Volatile var onPeers: (() -> Unit)? = null

  private class Peer(val pcId: String, val name: String, val address: String)

  private val peers = ConcurrentHashMap<String, Peer>()
  // Which PC holds each request, so a poll goes to the same PC.
  private val requests = ConcurrentHashMap<String, String>()
  @Volatile private var socket: DatagramSocket? = null
  private val phoneName = listOf(Build.MANUFACTURER, Build.MODEL).filter { !it.isNullOrBlank() }.joinToString(" ").ifBlank { "Phone" }

  @Synchronized
  fun start(context: Context) {
    if (socket != null) return
    val at = InetSocketAddress(port)
    val s = DatagramSocket(null).apply { reuseAddress = true; bind(at) }
    socket = s
    Thread({ listen(s) }, "calvotia-lan").apply { isDaemon = true }.start()
  }

  @Synchronized
  fun stop() {
    socket?.close()
    socket = null
    if (peers.isNotEmpty()) { peers.clear(); runCatching { onPeers?.invoke() } }
  }

  fun peersJson(): String {
    val arr = JSONArray()
    for (p in peers.values.sortedBy { it.name }) {
      arr.put(JSONObject().put("pcId", p.pcId).put("name", p.name).put("address", p.address))
    }
    return arr.toString()
  }

  private fun listen(s: DatagramSocket) {
    val buf = ByteArray(2048)
    while (!s.isClosed) {
      try {
        val packet = DatagramPacket(buf, buf.size)
        s.receive(packet)
        val o = JSONObject(String(packet.data, 0, packet.length, Charsets.UTF_8))
        val pcId = o.optString("pcId")
        if (pcId.isBlank()) continue
        val peer = Peer(pcId, o.optString("name", pcId), "${packet.address.hostAddress}:${o.optInt("port")}")
        val old = peers.put(pcId, peer)
        if (old == null || old.name != peer.name || old.address != peer.address) runCatching { onPeers?.invoke() }
        if (o.optString("type") == "invite") runCatching { onInvite?.invoke(pcId, peer.name) }
      } catch (e: Exception) {
        if (!s.isClosed) Log.w(TAG, "bad announcement: ${e.message}")
      }
    }
  }

  /** Asks the PC [pcId] to pair this phone; returns the PC's answer with its "requestId". */
  fun request(pcId: String): String {
    val peer = peers[pcId] ?: throw IllegalStateException("That PC is not on this network")
    val answer = JSONObject(http(peer.address, "POST", "/api/lan-pair/request", JSONObject().put("name", phoneName)))
    val id = answer.optString("requestId")
    if (id.isBlank()) throw IllegalStateException("The PC did not take the request")
    requests[id] = peer.address
    return answer.toString()
  }

  /** The PC's answer to a request: {"status": "pending" | "approved" (with "code") | "declined"}. */
  fun poll(requestId: String): String {
    val address = requests[requestId] ?: throw IllegalStateException("Unknown request")
    return JSONObject(http(address, "GET", "/api/lan-pair/request/$requestId", null)).toString()
  }

  private fun http(address: String, method: String, path: String, body: JSONObject?): String {
    val conn = URL("http://$address$path").openConnection() as HttpURLConnection
    try {
      conn.connectTimeout = 4000
      conn.readTimeout = 6000
      conn.requestMethod = method
      if (body != null) {
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
      }
      val code = conn.responseCode
      if (code !in 200..299) throw IllegalStateException("The PC answered $code")
      return conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    } finally {
      conn.disconnect()
    }
  }
}
