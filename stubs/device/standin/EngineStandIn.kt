// Stand-in for the Go network engine behind Ldmobile and Net (stubs/): the private network between
// the user's devices is not here, so this engine does its work on this machine. It keeps its state
// in its data dir, redeems pairing codes with the PC (found at the "calvotia.pc" setting), forwards
// a loopback port to the paired PC, tells whether the PC is online and records push tokens.
package standin

import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class EngineStandIn(private val dataDir: File, private val name: String) {
  private val stateFile = File(dataDir, "engine.json")
  private val forwards = ConcurrentHashMap<String, ServerSocket>()
  @Volatile var running = false
    private set
  @Volatile var lanOnly = false
    private set
  @Volatile var activation = ""
    private set
  @Volatile var dns = ""
    private set
  @Volatile var networkState = JSONObject()
    private set

  private fun state(): JSONObject = if (stateFile.exists()) JSONObject(stateFile.readText()) else JSONObject()
  private fun save(s: JSONObject) { dataDir.mkdirs(); stateFile.writeText(s.toString()) }

  val peer: String get() = state().optString("peer")
  val pushToken: String get() = state().optString("pushToken")

  fun isSetUp(): Boolean = peer.isNotEmpty()

  fun hostname(): String = if (isSetUp()) state().optString("node") else ""

  fun pair(code: String): String {
    val pc = System.getProperty("calvotia.pc") ?: throw Exception("coordination server unreachable")
    val node = name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "phone" }
    val answer = http("http://$pc/api/pair/redeem", JSONObject().put("code", code).put("node", node).toString())
      ?: throw Exception("invalid pairing code")
    val peer = JSONObject(answer).getString("peer")
    save(state().put("peer", peer).put("pc", pc).put("node", node))
    return peer
  }

  fun start() {
    if (failStarts > 0) { failStarts--; throw Exception("engine failed to start") }
    running = true
  }

  fun stop() {
    running = false
    forwards.keys.toList().forEach { unforward(it) }
  }

  fun repair(): Long {
    stop()
    return 0L
  }

  private fun hasLocalPath(): Boolean {
    val ifaces = networkState.optJSONArray("interfaces") ?: return false
    return (0 until ifaces.length()).any { (ifaces.optJSONObject(it)?.optJSONArray("addrs")?.length() ?: 0) > 0 }
  }

  /** With LAN-only set, only a path over the local network may carry the link. */
  private fun lanBlocked() = lanOnly && !hasLocalPath()

  fun statusJSON(): String = JSONObject()
    .put("state", if (running) "online" else "stopped")
    .put("running", running)
    .put("lanBlocked", running && lanBlocked())
    .toString()

  fun pathJSON(peer: String): String {
    if (peer != this.peer) return JSONObject().put("path", "").toString()
    return JSONObject().put("path", if (hasLocalPath()) "direct" else "relay").put("endpoint", state().optString("pc")).toString()
  }

  fun serverPeerOnline(peer: String): String {
    if (peer.isEmpty() || peer != this.peer) return "unknown"
    // The PC's machine is online when its address takes connections, whether or not its app answers.
    val (host, port) = state().optString("pc").split(':').let { it[0] to it[1].toInt() }
    return try { Socket().use { it.connect(java.net.InetSocketAddress(host, port), 1500) }; "online" } catch (_: Exception) { "offline" }
  }

  fun forward(target: String): Long {
    if (target != peer) throw Exception("unknown peer $target")
    if (!running) throw Exception("engine not running")
    val listener = forwards.getOrPut(target) {
      val ss = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
      Thread({ accept(ss) }, "engine-forward").apply { isDaemon = true }.start()
      ss
    }
    return listener.localPort.toLong()
  }

  fun unforward(target: String) {
    forwards.remove(target)?.close()
  }

  private fun accept(ss: ServerSocket) {
    while (!ss.isClosed) {
      val client = try { ss.accept() } catch (_: Exception) { return }
      // A path that LAN-only forbids carries nothing.
      if (!running || lanBlocked()) { client.close(); continue }
      val (host, port) = state().optString("pc").split(':').let { it[0] to it[1].toInt() }
      val upstream = try { Socket(host, port) } catch (_: Exception) { client.close(); continue }
      pipe(client, upstream); pipe(upstream, client)
    }
  }

  // Either side ending ends the connection.
  private fun pipe(from: Socket, to: Socket) = Thread({
    try { from.getInputStream().copyTo(to.getOutputStream()) } catch (_: Exception) {}
    runCatching { from.close() }
    runCatching { to.close() }
  }, "engine-pipe").apply { isDaemon = true }.start()

  fun registerPush(token: String): String {
    if (!isSetUp()) return "not signed up"
    save(state().put("pushToken", token))
    return ""
  }

  fun setLanOnly(value: Boolean) { lanOnly = value }
  fun setActivation(blob: String) { activation = blob }
  fun setDNS(value: String) { dns = value }
  /** How many network snapshots the phone handed over. */
  @Volatile var networkPushes = 0
    private set

  fun setNetworkState(json: String) { networkState = JSONObject(json); networkPushes++ }

  private fun http(url: String, body: String?): String? = try {
    val c = URL(url).openConnection() as HttpURLConnection
    c.connectTimeout = 1500; c.readTimeout = 3000
    if (body != null) {
      c.requestMethod = "POST"; c.doOutput = true
      c.setRequestProperty("Content-Type", "application/json")
      c.outputStream.use { it.write(body.toByteArray()) }
    }
    try { if (c.responseCode == 200) c.inputStream.bufferedReader().readText() else null } finally { c.disconnect() }
  } catch (_: Exception) { null }

  companion object {
    private val engines = ConcurrentHashMap<Int, EngineStandIn>()
    @Volatile private var next = 1
    /** A fault on this phone: the next this many starts of any engine fail. */
    @Volatile var failStarts = 0

    @Synchronized fun create(dataDir: String, name: String): Int {
      val ref = next++
      engines[ref] = EngineStandIn(File(dataDir), name)
      return ref
    }

    fun of(refnum: Int): EngineStandIn = engines[refnum] ?: throw IllegalStateException("no engine $refnum")

    /** The engine last created, as the app holds it. */
    fun latest(): EngineStandIn? = engines[next - 1]

    /** A short code for an engine error's text. */
    fun errorCode(error: String): String {
      val e = error.lowercase()
      return when {
        e.isBlank() -> ""
        "code" in e -> "bad_code"
        "unreachable" in e || "refused" in e || "timeout" in e -> "unreachable"
        "not running" in e -> "not_running"
        "unknown peer" in e -> "unknown_peer"
        "not signed up" in e -> "signed_out"
        else -> "unknown"
      }
    }
  }
}
