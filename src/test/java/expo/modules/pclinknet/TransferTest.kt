package expo.modules.pclinknet

import expo.modules.kotlin.exception.CodedException
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testrig.Rig

/** Jobs 10 and 11: downloads and uploads through the module, over the engine's port to the PC. */
@RunWith(RobolectricTestRunner::class)
class TransferTest {
  private lateinit var rig: Rig
  /**
   * Set by connect() and only valid after it.
   */
  private lateinit var base: String

  @After fun tearDown() = rig.close()

  private fun connect() {
    rig = Rig()
    val peer = rig.connected()
    // The forwarded port for the peer, waiting up to 3000 ms.
    base = "http://127.0.0.1:${rig.call("portFor", peer, 3000.0)}"
  }

  private fun headers(token: String = rig.pc.token) = mapOf("X-Auth-Token" to token)

  @Test
  fun downloadPausedByIdResumesFromItsState() {
    connect()
    // 6 MiB plus 123 bytes from a fixed seed, so the size is not a whole number of MiB.
    val data = Random(7).nextBytes(6 * 1024 * 1024 + 123)
    File(rig.pc.files, "big.bin").writeBytes(data)
    val dest = File(rig.app.cacheDir, "dl/big.bin")
    // With one stream, progress passes exactly 4 MiB, which the pause trigger relies on.
    val opts = mapOf("url" to "$base/files/big.bin", "headers" to headers(), "destUri" to "file://${dest.path}",
      "size" to data.size.toDouble(), "parallel" to 1.0)
    // The user pauses once the first 4 MiB are in.
    val pause = AtomicBoolean(true)
    rig.module.listeners.add { name, body ->
      if (name == "onProgress" && body!!["done"] == 4.0 * 1024 * 1024 && pause.getAndSet(false)) rig.call("pauseDownload", "d1")
    }
    // The first call returns as soon as the pause takes effect, reporting paused.
    assertTrue(JSONObject(rig.call("download", opts, "d1") as String).getBoolean("paused"))
    // Clearing events leaves only the resumed run's progress to inspect.
    rig.events.clear()
    val result = JSONObject(rig.call("download", opts, "d1") as String)
    assertTrue(result.toString(), result.getBoolean("ok"))
    assertArrayEquals(data, dest.readBytes())
    // The .ldpart state file is removed once the download completes.
    assertFalse(File("${dest.path}.ldpart").exists())
    val progress = rig.events("onProgress")
    // The resumed run starts at 4 MiB, not 0, so it continued from its saved state.
    assertEquals(4.0 * 1024 * 1024, progress.first()["done"])
    assertEquals(data.size.toDouble(), progress.last()["done"])
    assertEquals("d1", progress.last()["id"])
  }

  @Test
  fun masterOffCancelsARunningDownload() {
    connect()
    File(rig.pc.files, "big.bin").writeBytes(ByteArray(2 * 1024 * 1024))
    // With the session stopped the download waits for the link.
    rig.call("stop", "user")
    val result = java.util.concurrent.atomic.AtomicReference<String>()
    // The download blocks while waiting for the link, so it runs on its own thread.
    Thread {
      result.set(rig.call("download", mapOf("url" to "$base/files/big.bin", "headers" to headers(),
        "destUri" to File(rig.app.cacheDir, "big.bin").path, "size" to (2.0 * 1024 * 1024)), "d9") as String)
    }.start()
    // Waits until the module tracks d9 as a running download.
    Rig.waitFor(what = "download running") { (rig.module.module as CalvotiaNetModule).downloads.containsKey("d9") }
    rig.call("setMaster", false)
    Rig.waitFor(what = "download ended") { result.get() != null }
    assertEquals("cancelled", JSONObject(result.get()).getString("error"))
  }

  @Test
  fun downloadErrors() {
    connect()
    File(rig.pc.files, "small.txt").writeText("hello")
    val dest = File(rig.app.cacheDir, "small.txt")
    val bad = rig.call("download", mapOf("url" to "$base/files/small.txt", "headers" to headers("wrong"), "destUri" to dest.path), "d2")
    // A wrong token comes back as an error in the JSON, not as an exception.
    assertEquals("unauthorized", JSONObject(bad as String).getString("error"))
    val ok = rig.call("download", mapOf("url" to "$base/files/small.txt", "headers" to headers(), "destUri" to dest.path), "d3")
    assertTrue(JSONObject(ok as String).getBoolean("ok"))
    assertEquals("hello", dest.readText())
    rig.call("setMaster", false)
    // With the master switch off, download throws ERR_CALVOTIA_DL instead of returning a result.
    try { rig.call("download", mapOf("url" to "$base/files/small.txt"), "d4") ; throw AssertionError() } catch (e: CodedException) {
      assertEquals("ERR_CALVOTIA_DL", e.code)
    }
  }

  /**
   * Writes the data to a cache file and uploads it with two streams into the home share's in
   * folder.
   */
  private fun upload(name: String, data: ByteArray, id: String): JSONObject {
    val src = File(rig.app.cacheDir, name).apply { writeBytes(data) }
    val opts = mapOf("baseUrl" to base, "headers" to headers(), "share" to "home", "destDirRel" to "in",
      "fileName" to name, "localUri" to "file://${src.path}", "parallel" to 2.0)
    return JSONObject(rig.call("upload", opts, id) as String)
  }

  @Test
  fun uploadResumesFromThePcsRanges() {
    connect()
    val data = Random(3).nextBytes(300 * 1024)
    rig.pc.partialUpload("in", "photo.jpg", data.size.toLong(), data.copyOf(128 * 1024))
    val result = upload("photo.jpg", data, "u1")
    assertEquals("photo.jpg", result.getString("finalName"))
    assertArrayEquals(data, File(rig.pc.files, "in/photo.jpg").readBytes())
    assertEquals(128.0 * 1024, rig.events("onProgress").first()["done"])
    assertEquals(0, rig.pc.uploadSessionsOpened)
  }

  @Test
  fun uploadCancelledById() {
    connect()
    // Cancels u3 on its first progress event.
    rig.module.listeners.add { name, body -> if (name == "onProgress" && body!!["id"] == "u3") rig.call("cancelUpload", "u3") }
    assertEquals("cancelled", upload("notes.bin", Random(5).nextBytes(300 * 1024), "u3").getString("error"))
  }

  @Test
  fun uploadStartsOverWhenThePcLostTheSession() {
    connect()
    val data = Random(4).nextBytes(400 * 1024)
    rig.pc.restartAfterChunks = 2
    val result = upload("video.mp4", data, "u2")
    assertTrue(result.toString(), result.getBoolean("ok"))
    assertEquals(2, rig.pc.uploadSessionsOpened)
    // finalName is read from the result, because the stored name may differ from the one sent.
    assertArrayEquals(data, File(rig.pc.files, "in/" + result.getString("finalName")).readBytes())
    // A PC that loses every session: the upload gives up after a few fresh starts.
    rig.module.listeners.add { name, body -> if (name == "onProgress" && body!!["id"] == "u4") rig.pc.restartAfterChunks = 0 }
    val ended = java.util.concurrent.atomic.AtomicReference<JSONObject>()
    // A daemon thread cannot keep the JVM alive if the upload hangs.
    Thread { ended.set(upload("lost.bin", data, "u4")) }.apply { isDaemon = true }.start()
    Rig.waitFor(what = "upload given up") { ended.get() != null }
    assertEquals("session_gone", ended.get().getString("error"))
    // Six in total: 2 from u2 and 4 from u4 before it gives up.
    assertEquals(6, rig.pc.uploadSessionsOpened)
  }
}
