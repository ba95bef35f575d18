// Stand-in for the user's PC (stubs/): the desktop app's HTTP API that the phone calls, served on
// 127.0.0.1 with real state (status, lock, display, keep awake, unlock, clipboard, wireless
// debugging hints, files, upload sessions, pairing codes and LAN pairing requests). It also plays
// the PC's part of LAN pairing by announcing itself over UDP to the port the phone listens on.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.RandomAccessFile
import java.lang.management.ManagementFactory
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class PcStandIn(val name: String = "Studio PC", val token: String = "pc-token-" + UUID.randomUUID()) {
  val pcId = "pc-" + UUID.randomUUID().toString().substring(0, 8)
  val files: File = File.createTempFile("pc-files", "").apply { delete(); mkdirs() }

  // What the PC's settings and hardware say; tests change them as a user would on the PC.
  @Volatile var locked = false
  @Volatile var displayOff = false
  @Volatile var keepAwake = false
  @Volatile var uploadsAllowed = true
  @Volatile var controlsAllowed = true
  @Volatile var adbHintSupported = true
  @Volatile var battery: JSONObject? = null
  @Volatile var clipboard: String? = null
  @Volatile var adbHint: JSONObject? = null
  @Volatile var phonePublicKey: String? = null
  /** The PC app hangs: it takes requests and answers none until it comes back. */
  @Volatile var frozen = false
  /** The answer the PC's user gives to the next LAN pairing request: "approved", "declined" or "pending". */
  @Volatile var lanAnswer = "approved"

  private val started = System.currentTimeMillis()
  private val lastControl = ConcurrentHashMap<String, Long>()
  private val codes = ConcurrentHashMap.newKeySet<String>()
  private val challenges = ConcurrentHashMap<String, String>()
  private val uploads = ConcurrentHashMap<String, Upload>()
  private val lanRequests = ConcurrentHashMap<String, String>()
  private val lanCodes = ConcurrentHashMap<String, String>()
  private val random = SecureRandom()
  private lateinit var server: HttpServer

  val port: Int get() = server.address.port
  val address: String get() = "127.0.0.1:$port"

  private class Upload(val part: File, val target: File, val size: Long, val ranges: MutableList<LongArray> = ArrayList())

  /** [port] 0 takes any free port; a PC coming back takes its old one. */
  fun start(port: Int = 0): PcStandIn {
    server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    server.executor = Executors.newCachedThreadPool { r -> Thread(r, "pc-stand-in").apply { isDaemon = true } }
    server.createContext("/") { ex ->
      val until = System.currentTimeMillis() + 60_000
      while (frozen && System.currentTimeMillis() < until) Thread.sleep(100)
      try { handle(ex) } catch (e: Exception) { reply(ex, 500, JSONObject().put("error", e.message ?: "error")) } finally { ex.close() }
    }
    server.start()
    // The engine stand-in finds this PC here, as the real engine finds it through its network.
    System.setProperty("calvotia.pc", address)
    return this
  }

  fun stop() {
    runCatching { server.stop(0) }
  }

  /** A one-time code, as the PC app shows it for pairing a phone. */
  fun newPairingCode(): String {
    val code = (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("")
    codes.add(code)
    return code
  }

  /** The PC's LAN presence: an announcement, or an invite, sent to the phone's LAN pairing port. */
  fun announceTo(lanPort: Int, invite: Boolean = false) {
    val msg = JSONObject().put("type", if (invite) "invite" else "announce").put("pcId", pcId).put("name", name).put("port", port)
    val bytes = msg.toString().toByteArray()
    DatagramSocket().use { it.send(DatagramPacket(bytes, bytes.size, InetAddress.getLoopbackAddress(), lanPort)) }
  }

  /** Upload sessions opened so far. */
  @Volatile var uploadSessionsOpened = 0
  /** The PC app restarts after this many chunks arrive, losing the upload sessions in flight; -1: never. */
  @Volatile var restartAfterChunks = -1

  /** An upload the PC holds in part, as a phone that stopped midway left it. */
  fun partialUpload(dir: String, name: String, size: Long, first: ByteArray) {
    val d = File(files, dir).apply { mkdirs() }
    val up = Upload(File(d, ".$name.part"), File(d, name), size)
    RandomAccessFile(up.part, "rw").use { it.write(first) }
    up.ranges.add(longArrayOf(0, first.size.toLong()))
    uploads[UUID.randomUUID().toString()] = up
  }

  private fun handle(ex: HttpExchange) {
    val path = ex.requestURI.path
    val method = ex.requestMethod
    val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
      .associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    when {
      path == "/api/health" -> return reply(ex, 200, JSONObject().put("ok", true))
      path == "/api/pair/redeem" -> return redeem(ex)
      path.startsWith("/api/lan-pair/") -> return lanPair(ex, method, path)
    }
    if (ex.requestHeaders.getFirst("X-Auth-Token") != token) return reply(ex, 401, JSONObject().put("error", "Not paired"))
    when {
      path == "/api/pc/status" -> reply(ex, 200, status())
      path == "/api/pc/system" -> reply(ex, 200, system())
      path == "/api/pc/live" -> live(ex, (query["every"] ?: "3").toInt())
      path == "/api/pc/lock" -> control(ex, "lock") { locked = true }
      path == "/api/pc/power/display" -> { val on = body(ex).getBoolean("on"); control(ex, "display") { displayOff = !on } }
      path == "/api/pc/power/keep-awake" -> { val on = body(ex).getBoolean("on"); control(ex, "awake") { keepAwake = on } }
      path == "/api/pc/unlock/challenge" -> challenge(ex)
      path == "/api/pc/unlock" -> unlock(ex)
      path == "/api/clipboard" -> {
        val text = body(ex).getString("text")
        if (!uploadsAllowed) return reply(ex, 403, JSONObject().put("error", "Uploads are not allowed"))
        clipboard = text
        reply(ex, 200, JSONObject().put("ok", true))
      }
      path == "/api/phone-adb/hint" -> {
        if (!adbHintSupported) return reply(ex, 404, JSONObject().put("error", "Not found"))
        adbHint = body(ex)
        reply(ex, 200, JSONObject().put("ok", true))
      }
      path == "/api/upload-session" && method == "POST" -> createUpload(ex)
      path.startsWith("/api/upload-session/") -> upload(ex, method, path.removePrefix("/api/upload-session/"), query)
      path.startsWith("/files/") && method == "GET" -> serveFile(ex, File(files, path.removePrefix("/files/")))
      else -> reply(ex, 404, JSONObject().put("error", "Not found"))
    }
  }

  private fun body(ex: HttpExchange) = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" })

  private fun reply(ex: HttpExchange, code: Int, o: Any) {
    val bytes = o.toString().toByteArray()
    ex.responseHeaders.set("Content-Type", "application/json")
    ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
  }

  private fun redeem(ex: HttpExchange) {
    val code = body(ex).optString("code").trim().uppercase()
    if (!codes.remove(code)) return reply(ex, 404, JSONObject().put("error", "invalid pairing code"))
    reply(ex, 200, JSONObject().put("peer", pcId).put("name", name))
  }

  private fun status() = JSONObject()
    .put("name", name)
    .put("locked", locked)
    .put("uptimeSec", (System.currentTimeMillis() - started) / 1000 + ManagementFactory.getRuntimeMXBean().uptime / 1000)
    .put("power", JSONObject().put("displayOff", displayOff).put("keepAwake", keepAwake).put("keepAwakePaused", false))
    .put("unlock", JSONObject().put("available", true).put("thisPhonePaired", phonePublicKey != null))
    .put("remote", JSONObject().put("available", true).put("active", false))
    .put("host", JSONObject().put("name", name))

  private fun system(): JSONObject {
    val os = ManagementFactory.getOperatingSystemMXBean()
    val cpu = (os.systemLoadAverage / os.availableProcessors * 100).coerceIn(0.0, 100.0)
    val rt = Runtime.getRuntime()
    val root = File("/")
    return JSONObject()
      .put("cpu", JSONObject().put("usagePercent", cpu))
      .put("memory", JSONObject().put("usedPercent", (rt.totalMemory() - rt.freeMemory()) * 100.0 / rt.maxMemory()))
      .put("drives", JSONArray().put(JSONObject().put("name", "C:\\").put("totalBytes", root.totalSpace).put("freeBytes", root.usableSpace)))
      .put("battery", battery ?: JSONObject().put("present", false))
      .put("network", JSONObject().put("primary", JSONObject().put("downBytesPerSec", 0).put("upBytesPerSec", 0)))
  }

  private fun live(ex: HttpExchange, every: Int) {
    ex.responseHeaders.set("Content-Type", "text/event-stream")
    ex.sendResponseHeaders(200, 0)
    val out = ex.responseBody
    // Bounded: the stream ends by itself after a few minutes, or when the phone goes away.
    repeat(100) {
      val data = JSONObject().put("status", status()).put("system", system())
      out.write("event: snap\ndata: $data\n\n".toByteArray())
      out.flush()
      Thread.sleep(every * 1000L)
    }
  }

  // A control that is refused while the PC's user does not allow them, and again within five seconds.
  private fun control(ex: HttpExchange, what: String, act: () -> Unit) {
    if (!controlsAllowed) return reply(ex, 403, JSONObject().put("error", "Controls are off on this PC"))
    val now = System.currentTimeMillis()
    val last = lastControl.put(what, now)
    if (last != null && now - last < 5000) return reply(ex, 429, JSONObject().put("error", "Too many requests"))
    act()
    reply(ex, 200, JSONObject().put("ok", true))
  }

  private fun challenge(ex: HttpExchange) {
    val deviceId = body(ex).optString("deviceId")
    val id = UUID.randomUUID().toString()
    val nonce = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    val expiresAt = System.currentTimeMillis() + 60_000
    challenges[id] = "weltarel-unlock-v1|$deviceId|$id|$nonce|$expiresAt"
    reply(ex, 200, JSONObject().put("challengeId", id).put("nonce", nonce).put("expiresAt", expiresAt))
  }

  private fun unlock(ex: HttpExchange) {
    val b = body(ex)
    val payload = challenges.remove(b.optString("challengeId")) ?: return reply(ex, 403, JSONObject().put("error", "Unknown challenge"))
    val key = phonePublicKey ?: return reply(ex, 404, JSONObject().put("error", "This phone is not set up for unlock"))
    val ok = try {
      Signature.getInstance("SHA256withECDSA").run {
        initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(key))))
        update(payload.toByteArray())
        verify(Base64.getDecoder().decode(b.optString("signature")))
      }
    } catch (_: Exception) { false }
    if (!ok || !payload.split('|')[1].equals(b.optString("deviceId"))) return reply(ex, 403, JSONObject().put("error", "Bad signature"))
    locked = false
    reply(ex, 200, JSONObject().put("ok", true))
  }

  private fun createUpload(ex: HttpExchange) {
    val b = body(ex)
    val dir = File(files, b.optString("path")).apply { mkdirs() }
    val name = File(b.getString("name")).name
    val size = b.getLong("size")
    // The same file again picks up the unfinished upload.
    uploads.entries.firstOrNull { it.value.target == File(dir, name) && it.value.size == size }?.let { (id, up) ->
      return reply(ex, 200, JSONObject().put("id", id).put("chunkBytes", 64 * 1024).put("finalName", up.target.name))
    }
    uploadSessionsOpened++
    var target = File(dir, name)
    var n = 1
    while (target.exists()) target = File(dir, "${name.substringBeforeLast('.')} ($n)${if ('.' in name) "." + name.substringAfterLast('.') else ""}").also { n++ }
    val id = UUID.randomUUID().toString()
    uploads[id] = Upload(File(dir, ".$id.part"), target, size)
    reply(ex, 201, JSONObject().put("id", id).put("chunkBytes", 64 * 1024).put("finalName", target.name))
  }

  private fun upload(ex: HttpExchange, method: String, id: String, query: Map<String, String>) {
    val up = uploads[id] ?: return reply(ex, 404, JSONObject().put("error", "No such upload"))
    when (method) {
      "GET" -> synchronized(up) { reply(ex, 200, JSONObject().put("ranges", JSONArray(up.ranges.map { JSONArray().put(it[0]).put(it[1]) }))) }
      "DELETE" -> { uploads.remove(id); up.part.delete(); reply(ex, 200, JSONObject().put("ok", true)) }
      "PUT" -> {
        val offset = query["offset"]?.toLong() ?: return reply(ex, 400, JSONObject().put("error", "offset"))
        val bytes = ex.requestBody.readBytes()
        if (restartAfterChunks == 0) { restartAfterChunks = -1; uploads.clear(); return reply(ex, 404, JSONObject().put("error", "No such upload")) }
        if (restartAfterChunks > 0) restartAfterChunks--
        synchronized(up) {
          RandomAccessFile(up.part, "rw").use { it.seek(offset); it.write(bytes) }
          up.ranges.add(longArrayOf(offset, offset + bytes.size))
          if (up.ranges.sortedBy { it[0] }.fold(0L) { end, r -> if (r[0] <= end) maxOf(end, r[1]) else end } >= up.size) {
            up.part.renameTo(up.target)
          }
        }
        reply(ex, 200, JSONObject().put("ok", true))
      }
      else -> reply(ex, 405, JSONObject())
    }
  }

  private fun serveFile(ex: HttpExchange, f: File) {
    if (!f.isFile) return reply(ex, 404, JSONObject().put("error", "Not found"))
    val range = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.split('-')
    val start = range?.getOrNull(0)?.toLongOrNull() ?: 0L
    val end = range?.getOrNull(1)?.toLongOrNull()?.let { minOf(it, f.length() - 1) } ?: (f.length() - 1)
    if (range != null) ex.responseHeaders.set("Content-Range", "bytes $start-$end/${f.length()}")
    ex.sendResponseHeaders(if (range != null) 206 else 200, end - start + 1)
    RandomAccessFile(f, "r").use { raf ->
      raf.seek(start)
      val buf = ByteArray(64 * 1024)
      var left = end - start + 1
      while (left > 0) {
        val n = raf.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
        if (n < 0) break
        ex.responseBody.write(buf, 0, n)
        left -= n
      }
    }
  }

  private fun lanPair(ex: HttpExchange, method: String, path: String) {
    if (path == "/api/lan-pair/request" && method == "POST") {
      val id = UUID.randomUUID().toString()
      lanRequests[id] = body(ex).optString("name")
      return reply(ex, 200, JSONObject().put("requestId", id).put("pcId", pcId).put("name", name))
    }
    val id = path.removePrefix("/api/lan-pair/request/")
    if (lanRequests[id] == null) return reply(ex, 404, JSONObject().put("error", "Unknown request"))
    val answer = JSONObject().put("status", lanAnswer)
    if (lanAnswer == "approved") answer.put("code", lanCodes.getOrPut(id) { newPairingCode() }).put("pcId", pcId)
    reply(ex, 200, answer)
  }
}
