package expo.modules.pclinknet

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max
import kotlin.math.min
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import org.json.JSONArray
import org.json.JSONObject

// ─────────────────────────────────────────────────────────────────────────────
//  ChunkedUploader.kt — Resumable, parallel chunked upload for CalvoTia
//
//  Protocol:
//
//    POST /api/upload-session              → { id, chunkBytes, finalName }
//    GET  /api/upload-session/<id>          → { ranges: [[start,end], ...] }
//    PUT  /api/upload-session/<id>?offset=N → body=raw bytes       (2xx)
//    DELETE /api/upload-session/<id>        → (abort)
//
//  The host's ranges are the source of truth, so uploads survive stalls and
//  resume where they left off.
// ─────────────────────────────────────────────────────────────────────────────

class ChunkedUploader(
    private val baseUrl: String,
    private val headers: Map<String, String>,
    private val share: String,
    private val destDirRel: String,
    private val fileName: String,
    private val localPath: String,
    private val parallel: Int = DEFAULT_PARALLEL,
    // Lets the loop wait out a network drop without using up retries.
    private val connected: (() -> Boolean) = { true },
    // (bytesDone, totalBytes)
    private val onProgress: ((Long, Long) -> Unit) = { _, _ -> }
) {
    private val cancelled = AtomicBoolean(false)
    private val bytesDone = AtomicLong(0)
    // The stall window counts from construction, so time spent creating the session counts against
    // it.
    private val lastProgress = AtomicLong(System.currentTimeMillis())
    private val firstError = AtomicReference<String?>(null)
    private val local = File(localPath)
    private val totalBytes: Long = if (local.exists()) local.length() else -1L
    // Fresh starts after the host lost the session, at most MAX_FRESH_STARTS.
    private var freshStarts = 0

    data class Chunk(val start: Long, val end: Long)

    fun cancel() {
        cancelled.set(true)
    }

    // Blocking. Returns a JSON result string:
    //   {"ok":true,"finalName":"..."}   on success
    //   {"ok":false,"error":"stalled"}  guard fired (transfer stalled too long)
    //   {"ok":false,"error":"..."}      anything else
    fun run(): String {
        // totalBytes was read when the uploader was built. -1 means the file was absent then.
        if (totalBytes < 0L) return fail("source file is missing")
        return try {
            val created = createSession() ?: return fail(firstError.get() ?: "could not start upload")
            val uploadId = created.optString("id")
            val chunkBytes = clampChunk(created.optLong("chunkBytes", CHUNK_BYTES))
            val finalName = created.optString("finalName", lastPathPart(fileName))

            // An empty file sends no PUT. The created session alone is treated as done.
            if (totalBytes == 0L) {
                // Empty file: no bytes to send.
                onProgress(0L, 0L)
                return ok(finalName)
            }

            val ranges = getServerRanges(uploadId)
            // Start progress from what the host already holds, so a resume does not restart at
            // zero.
            bytesDone.set(uploadedBytes(ranges))
            onProgress(bytesDone.get(), totalBytes)

            val queue = ConcurrentLinkedQueue(remainingChunks(ranges, chunkBytes))
            if (queue.isEmpty()) return ok(finalName)    // host already complete

            // Between 1 and parallel threads, never more than there are chunks: 2 chunks with
            // parallel 4 → 2 threads. Daemon threads do not keep the process alive.
            val workers = (0 until max(1, min(parallel, queue.size))).map {
                val t = Thread({ worker(uploadId, queue) }, "calvotia-up-$it")
                t.isDaemon = true
                t
            }
            workers.forEach { it.start() }
            // Wait for every worker before reading cancelled and firstError.
            workers.forEach { it.join() }

            if (cancelled.get()) {
                deleteSession(uploadId)
                return fail("cancelled")
            }
            firstError.get()?.let { err ->
                // Host lost the session; start over, a few times at most.
                if (err == "session_gone" && freshStarts++ < MAX_FRESH_STARTS) return retryFresh()
                return fail(err)
            }

            // Re-read ranges to confirm the upload is complete before returning.
            if (!isComplete(getServerRanges(uploadId))) return fail("upload incomplete")
            onProgress(totalBytes, totalBytes)
            ok(finalName)
        } catch (e: Exception) {
            fail(e.message ?: "upload failed")
        }
    }

    // MARK: - Worker
    private fun worker(uploadId: String, queue: ConcurrentLinkedQueue<Chunk>) {
        while (true) {
            // The first error recorded by any worker stops all of them. Chunks still queued are
            // left unsent.
            if (cancelled.get() || firstError.get() != null) return
            val chunk = queue.poll() ?: return
            var attempt = 0
            while (true) {
                if (cancelled.get() || firstError.get() != null) return
                // Offline waits do not use up retries. lastProgress stops moving while offline, so
                // a long drop still ends as "stalled".
                if (!connected()) {
                    if (stalledTooLong()) { firstError.set("stalled"); return }
                    sleep(1500)
                    continue
                }
                val failure = putChunk(uploadId, chunk)
                if (failure == null) break // sent + acknowledged
                // 401/403 from a chunk PUT are stored as "unauthorized", matching createSession.
                when (failure) {
                    "fatal" -> { firstError.set("unauthorized"); return }
                    "session_gone" -> { firstError.set("session_gone"); return }
                }
                attempt++
                if (attempt > CHUNK_MAX_RETRIES || stalledTooLong()) {
                    firstError.set(failure); return
                }
                // backoff(attempt - 1) makes the first retry wait 500 ms.
                sleep(backoff(attempt - 1))
            }
        }
    }

    // Returns null on success, "fatal"/"session_gone" to stop, or a transient
    // error string to retry. bytesDone is rolled back on transient failures.
    private fun putChunk(uploadId: String, chunk: Chunk): String? {
        val len = chunk.end - chunk.start
        // Bytes of this chunk counted into bytesDone so far.
        var counted = 0L
        val body = object : RequestBody() {
            override fun contentType(): MediaType? = OCTET
            override fun contentLength(): Long = len
            override fun writeTo(sink: BufferedSink) {
                RandomAccessFile(localPath, "r").use { raf ->
                    raf.seek(chunk.start)
                    val buf = ByteArray(256 * 1024)
                    var written = 0L
                    while (written < len) {
                        // Throwing aborts the request mid-body. putChunk reports it as a transient
                        // failure, and the worker then sees the flag and returns.
                        if (cancelled.get()) throw IOException("cancelled")
                        val want = min(buf.size.toLong(), len - written).toInt()
                        val n = raf.read(buf, 0, want)
                        if (n < 0) break
                        sink.write(buf, 0, n)
                        written += n
                        // Bytes are counted as they stream, so progress moves inside a chunk.
                        // Refreshing lastProgress here means the stall guard fires only when no
                        // bytes move at all.
                        bytesDone.addAndGet(n.toLong()); counted += n
                        lastProgress.set(System.currentTimeMillis())
                        onProgress(bytesDone.get(), totalBytes)
                    }
                }
            }
        }
        val req = Request.Builder()
            .url("$baseUrl/api/upload-session/$uploadId?offset=${chunk.start}")
            .apply { for ((k, v) in headers) header(k, v) }
            .put(body)
            .build()
        return try {
            sharedClient.newCall(req).execute().use { resp ->
                when {
                    resp.code == 401 || resp.code == 403 -> "fatal"
                    resp.code == 404 -> "session_gone"
                    resp.code in 200..299 -> null
                    else -> {
                        // A rejected chunk was already counted while streaming. Take what was
                        // counted back out so the retry does not count it twice.
                        bytesDone.addAndGet(-counted)
                        "http ${resp.code}"
                    }
                }
            }
        } catch (e: Exception) {
            // Same rollback when the call throws, including the cancel thrown from writeTo; only
            // the bytes streamed before the failure were counted.
            bytesDone.addAndGet(-counted)
            e.message ?: "network error"
        }
    }

    // MARK: - Host protocol
    private fun createSession(): JSONObject? {
        val payload = JSONObject()
            .put("share", share)
            .put("path", destDirRel)
            .put("name", fileName)
            .put("size", totalBytes)
        val req = Request.Builder()
            .url("$baseUrl/api/upload-session")
            .apply { for ((k, v) in headers) header(k, v) }
            .header("Content-Type", "application/json")
            .post(payload.toString().toRequestBody(JSON))
            .build()
        return try {
            sharedClient.newCall(req).execute().use { resp ->
                if (resp.code == 401 || resp.code == 403) { firstError.set("unauthorized"); return null }
                if (resp.code != 201 && resp.code != 200) { firstError.set("http ${resp.code}"); return null }
                JSONObject(resp.body?.string() ?: "{}")
            }
        } catch (e: Exception) {
            firstError.set(e.message ?: "could not start upload")
            null
        }
    }

    private fun getServerRanges(uploadId: String): JSONArray {
        val req = Request.Builder()
            .url("$baseUrl/api/upload-session/$uploadId")
            .apply { for ((k, v) in headers) header(k, v) }
            .get().build()
        return try {
            sharedClient.newCall(req).execute().use { resp ->
                if (resp.code != 200) return JSONArray()
                JSONObject(resp.body?.string() ?: "{}").optJSONArray("ranges") ?: JSONArray()
            }
        } catch (_: Exception) {
            JSONArray()
        }
    }

    private fun deleteSession(uploadId: String) {
        try {
            val req = Request.Builder()
                .url("$baseUrl/api/upload-session/$uploadId")
                .apply { for ((k, v) in headers) header(k, v) }
                .delete().build()
            // Close the response so its connection goes back to the shared pool.
            sharedClient.newCall(req).execute().close()
        } catch (_: Exception) {
            // best-effort
        }
    }

    // The host lost the session mid-flight. Reset and start over.
    private fun retryFresh(): String {
        // Clear the error before run() opens a new session and uploads the file from the start. A
        // cancel stands.
        firstError.set(null)
        bytesDone.set(0)
        return run()
    }

    // MARK: - Resume planning
    private fun remainingChunks(ranges: JSONArray, chunkBytes: Long): List<Chunk> {
        val have = mergeRanges(parseRanges(ranges))
        val cb = clampChunk(chunkBytes)
        val chunks = ArrayList<Chunk>()
        var cursor = 0L
        for (r in have) {
            // Gaps before each held range become chunks. Example: total 10 MiB, host has [0,4M)
            // and [6M,8M), 4 MiB chunks → [4M,6M) and [8M,10M).
            if (r.start > cursor) cutInto(chunks, cursor, min(r.start, totalBytes), cb)
            cursor = max(cursor, r.end)
            if (cursor >= totalBytes) break
        }
        if (cursor < totalBytes) cutInto(chunks, cursor, totalBytes, cb)
        return chunks
    }

    private fun uploadedBytes(ranges: JSONArray): Long =
        mergeRanges(parseRanges(ranges)).sumOf { it.end - it.start }

    private fun isComplete(ranges: JSONArray): Boolean = uploadedBytes(ranges) >= totalBytes

    private fun parseRanges(arr: JSONArray): List<Chunk> {
        val out = ArrayList<Chunk>()
        for (i in 0 until arr.length()) {
            val pair = arr.optJSONArray(i) ?: continue
            val s = pair.optLong(0)
            val e = pair.optLong(1)
            // Empty or inverted pairs are dropped. End is clamped to the file size so a host
            // overreport cannot count past totalBytes.
            if (e > s) out.add(Chunk(s, min(e, totalBytes)))
        }
        return out
    }

    private fun mergeRanges(ranges: List<Chunk>): List<Chunk> {
        val sorted = ranges.sortedBy { it.start }
        val out = ArrayList<Chunk>()
        for (r in sorted) {
            val last = out.lastOrNull()
            // Touching ranges merge too: [0,4M) and [4M,8M) → [0,8M).
            if (last != null && r.start <= last.end) {
                out[out.size - 1] = Chunk(last.start, max(last.end, r.end))
            } else {
                out.add(r)
            }
        }
        return out
    }

    private fun cutInto(out: MutableList<Chunk>, from: Long, to: Long, chunk: Long) {
        var s = from
        while (s < to) {
            // The last piece is cut short at `to`: from 8M to 10M in 4M steps gives one chunk
            // [8M,10M).
            out.add(Chunk(s, min(s + chunk, to)))
            s += chunk
        }
    }

    private fun clampChunk(v: Long): Long {
        val t = if (v <= 0) CHUNK_BYTES else v
        // 0 or negative → 4 MiB, 1 KiB → 64 KiB, 16 MiB → 8 MiB.
        return min(MAX_CHUNK_BYTES, max(64 * 1024L, t))
    }

    // "a/b/c.txt" → "c.txt", "dir\\x.bin" → "x.bin". A name made only of separators is returned
    // unchanged.
    private fun lastPathPart(name: String): String =
        name.split('/', '\\').filter { it.isNotBlank() }.lastOrNull() ?: name

    // MARK: - Guard / backoff
    private fun stalledTooLong(): Boolean =
        System.currentTimeMillis() - lastProgress.get() >= STALL_TIMEOUT_MS

    // Doubling backoff capped at 8 s: 0→500, 1→1000, 2→2000, 3→4000, 4 and above→8000 ms.
    private fun backoff(attempt: Int): Long =
        min(8000L, (1L shl min(attempt, 4)).toLong() * 500L)

    private fun sleep(ms: Long) {
        try { Thread.sleep(ms) } catch (_: InterruptedException) { }
    }

    // MARK: - Results
    private fun ok(finalName: String) = JSONObject().put("ok", true).put("finalName", finalName).toString()
    private fun fail(msg: String) = JSONObject().put("ok", false).put("error", msg).toString()

    companion object {
        private const val TAG = "CalvotiaNetUp"
        private val JSON = "application/json".toMediaType()
        private val OCTET = "application/octet-stream".toMediaType()

        // Default chunk size; the host may pick another within the clamp.
        const val CHUNK_BYTES = 4L * 1024 * 1024             // 4 MiB default
        const val MAX_CHUNK_BYTES = 8L * 1024 * 1024         // 8 MiB ceiling
        const val DEFAULT_PARALLEL = 4
        private const val CHUNK_MAX_RETRIES = 6
        private const val MAX_FRESH_STARTS = 3
        private const val STALL_TIMEOUT_MS = 240_000L        // no progress for 4 min → stalled
        const val SMALL_FILE_BYTES = 1L * 1024 * 1024

        // One client shared by all uploads.
        private val sharedClient: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()
        }
    }
}
