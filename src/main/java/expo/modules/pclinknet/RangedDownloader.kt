/*
 * Downloads a URL to a local file, splitting large files into byte ranges that several worker
 * threads fetch and write at their own offsets, and recording finished ranges in a sidecar file so
 * a later run fetches only the gaps. run sends small or unknown-size files through one streaming
 * request; otherwise it preallocates the file, reloads finished ranges, queues the missing
 * segments and joins the workers. Workers poll that shared queue, wait while offline, retry with
 * backoff, and stop on cancel, pause or an error flag. Atomics hold the shared progress count, the
 * last-progress time and the error. Every outcome is returned as a JSON string with ok plus error
 * or paused.
 */
package expo.modules.pclinknet

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Download of a file with a known size, streamed straight to disk.
 *
 * A Wi-Fi drop mid-download only loses one segment: the file is written at
 * absolute offsets and completed byte ranges are persisted next to it, then a
 * resume re-downloads only what's missing.
 */
class RangedDownloader(
    private val url: String,
    private val headers: Map<String, String>,
    private val destPath: String,
    private val expectedSize: Long,
    private val parallel: Int = DEFAULT_PARALLEL,
    private val segmentBytes: Long = SEGMENT_BYTES,
    private val connected: () -> Boolean = { true },
    private val onProgress: (done: Long, total: Long) -> Unit = { _, _ -> },
) {
    // Ranges are half-open, so neighbours share a boundary without overlap, e.g. [0, 4194304) then
    // [4194304, 8388608).
    private data class Segment(val start: Long, val end: Long) // end is exclusive

    private val cancelled = AtomicBoolean(false)
    private val paused = AtomicBoolean(false)
    // Bytes on disk across all workers; it is seeded from persisted ranges and lowered again when
    // a segment attempt fails.
    private val bytesDone = AtomicLong(0)
    // Updated on every written chunk; starting it at construction gives the first connection the
    // whole stall timeout.
    private val lastProgressMs = AtomicLong(System.currentTimeMillis())
    // Any non-null value makes every worker loop stop, and run reports it.
    private val firstError = AtomicReference<String?>(null)

    // Sidecar next to the destination holding {"completed": [[start, end], ...]}.
    private val partFile: File get() = File("$destPath.ldpart")

    // Only flags are set; loops check them between chunks, so a read in progress finishes first.
    fun cancel() { cancelled.set(true) }

    fun pause() { paused.set(true) }

    /** Blocking; call off the main thread. Returns a JSON result string. */
    fun run(): String {
        // Any exception during setup or join is turned into a fail result instead of escaping.
        return try {
            val dest = File(destPath)
            dest.parentFile?.mkdirs()
            // Small / unknown-size files are not ranged — stream the whole
            // body in one request instead (still reconnects on a drop).
            if (expectedSize <= 0 || expectedSize < SMALL_FILE_BYTES) {
                // For example, a 512 KiB file takes this path, as does a size of 0 or -1.
                return streamWhole(dest)
            }

            // Setting the length lets workers seek to any offset; a matching length is left alone,
            // so bytes from an earlier run survive for resume.
            RandomAccessFile(dest, "rw").use { raf ->
                if (raf.length() != expectedSize) raf.setLength(expectedSize)
            }

            // Progress resumes from the persisted ranges rather than from zero.
            val completed = loadCompleted()
            bytesDone.set(completed.sumOf { it.end - it.start })
            onProgress(bytesDone.get(), expectedSize)

            val queue = ConcurrentLinkedQueue(remainingSegments(completed))
            // Everything was already on disk, so only the sidecar cleanup and the final progress
            // call remain.
            if (queue.isEmpty()) { finish(dest); return ok() }

            // One thread per segment up to parallel, at least one: parallel 4 with 2 segments
            // starts 2 threads. Daemon threads do not keep the process alive.
            val threads = (0 until maxOf(1, minOf(parallel, queue.size))).map { i ->
                Thread({ worker(queue) }, "calvotia-dl-$i").apply { isDaemon = true }
            }
            threads.forEach { it.start() }
            threads.forEach { it.join() }

            when {
                // Cancel outranks pause, which outranks a worker error.
                cancelled.get() -> fail("cancelled")
                paused.get() -> JSONObject().put("ok", false).put("paused", true).toString()
                firstError.get() != null -> fail(firstError.get()!!)
                else -> { finish(dest); ok() }
            }
        } catch (e: Exception) {
            fail(e.message ?: "download failed")
        }
    }

    private fun worker(queue: ConcurrentLinkedQueue<Segment>) {
        while (!cancelled.get() && !paused.get() && firstError.get() == null) {
            val seg = queue.poll() ?: return
            var attempt = 0
            while (!cancelled.get() && !paused.get() && firstError.get() == null) {
                // Time offline is not counted as an attempt; only the stall timeout ends the wait.
                if (!connected()) {
                    if (stalledTooLong()) { firstError.set("stalled"); return }
                    sleep(1500)
                    continue
                }
                // Null means the segment is written and recorded, so the inner loop exits and the
                // next segment is polled.
                val err = fetchSegment(seg) ?: break
                // Auth rejection is not retried and stops every worker.
                if (err == "fatal") { firstError.set("unauthorized"); return }
                attempt++
                if (attempt > SEGMENT_MAX_RETRIES || stalledTooLong()) {
                    firstError.set(err); return
                }
                // backoff(attempt - 1) gives waits of 500, 1000, 2000, 4000, 8000, 8000 ms, and
                // the seventh failure gives up.
                sleep(backoff(attempt - 1))
            }
        }
    }

    /** Streams the whole body of one request straight to disk (small files). */
    private fun streamWhole(dest: File): String {
        // The builder is built anew per attempt, so each retry sends the same URL and headers.
        val req = Request.Builder().url(url).apply {
            headers.forEach { (k, v) -> header(k, v) }
        }
        var attempt = 0
        while (!cancelled.get()) {
            if (paused.get()) return JSONObject().put("ok", false).put("paused", true).toString()
            if (!connected()) {
                if (stalledTooLong()) return fail("stalled")
                sleep(1500); continue
            }
            try {
                sharedClient.newCall(req.build()).execute().use { resp ->
                    if (resp.code == 401 || resp.code == 403) return fail("unauthorized")
                    if (resp.code !in 200..299) return fail("http ${resp.code}")
                    val body = resp.body
                    // contentLength is -1 when unknown, so progress reports done as the total.
                    val total = body?.contentLength() ?: -1L
                    // Opening the stream truncates the file, so each retry rewrites it from byte
                    // 0.
                    FileOutputStream(dest).use { out ->
                        val input = body!!.byteStream()
                        val buf = ByteArray(256 * 1024)
                        var done = 0L
                        while (!cancelled.get() && !paused.get()) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            lastProgressMs.set(System.currentTimeMillis())
                            onProgress(done, if (total > 0) total else done)
                        }
                    }
                    if (cancelled.get()) return fail("cancelled")
                    if (paused.get()) return JSONObject().put("ok", false).put("paused", true).toString()
                    // No ranges are used on this path; any sidecar from an earlier run is removed.
                    partFile.delete()
                    return ok()
                }
            } catch (e: Exception) {
                attempt++
                if (attempt > SEGMENT_MAX_RETRIES || stalledTooLong()) return fail(e.message ?: "download failed")
                sleep(backoff(attempt - 1))
            }
        }
        // Reached only when cancel ends the retry loop.
        return fail("cancelled")
    }

    // returns null on success, else an error tag
    private fun fetchSegment(seg: Segment): String? {
        val req = Request.Builder().url(url).apply {
            headers.forEach { (k, v) -> header(k, v) }
            // HTTP ranges have inclusive ends: [0, 4194304) is requested as bytes=0-4194303.
            header("Range", "bytes=${seg.start}-${seg.end - 1}")
        }
        // Bytes of this segment counted into bytesDone; taken back out when it fails, as it is
        // fetched again in full.
        var counted = 0L
        try {
            sharedClient.newCall(req.build()).execute().use { resp ->
                if (resp.code == 401 || resp.code == 403) return "fatal"
                if (resp.code != 206 && resp.code != 200) return "http ${resp.code}"
                val body = resp.body ?: return "empty body"
                RandomAccessFile(destPath, "rw").use { raf ->
                    raf.seek(seg.start)
                    val buf = ByteArray(256 * 1024)
                    body.byteStream().use { input ->
                        var offset = seg.start
                        while (offset < seg.end) {
                            if (cancelled.get() || paused.get()) return "interrupted"
                            // Reads are capped at what the segment still needs, so bytes past
                            // seg.end are never written.
                            val want = minOf(buf.size.toLong(), seg.end - offset).toInt()
                            val n = input.read(buf, 0, want)
                            if (n < 0) break
                            raf.write(buf, 0, n)
                            offset += n
                            bytesDone.addAndGet(n.toLong()); counted += n
                            lastProgressMs.set(System.currentTimeMillis())
                            onProgress(bytesDone.get(), expectedSize)
                        }
                        // A body that ends early leaves the segment incomplete; its counted bytes
                        // are taken back so the retry is not double counted.
                        if (offset < seg.end) { bytesDone.addAndGet(-counted); return "short read" }
                    }
                }
            }
        } catch (e: Exception) {
            bytesDone.addAndGet(-counted)
            return e.message ?: "network error"
        }
        // A range is recorded only after all its bytes are written.
        appendCompleted(seg)
        return null
    }

    private fun finish(dest: File) {
        partFile.delete()
        onProgress(expectedSize, expectedSize)
    }

    // Measured from the last written chunk of any worker, so one active worker keeps others from
    // timing out.
    private fun stalledTooLong(): Boolean =
        System.currentTimeMillis() - lastProgressMs.get() >= STALL_TIMEOUT_MS

    private fun backoff(attempt: Int): Long =
        minOf(8000L, (500L * (1L shl minOf(attempt, 4))))

    private fun sleep(ms: Long) { try { Thread.sleep(ms) } catch (_: InterruptedException) {} }

    // ok and fail build the JSON results that run returns.
    private fun ok(): String = JSONObject().put("ok", true).toString()

    private fun fail(msg: String): String = JSONObject().put("ok", false).put("error", msg).toString()

    // ── resume state ─────────────────────────────────────────────────────────

    @Synchronized
    private fun appendCompleted(seg: Segment) {
        // Synchronized so concurrent workers serialize read, merge and write and no finished range
        // is dropped.
        val merged = mergeRanges(loadCompleted() + Segment(seg.start, seg.end))
        val arr = JSONArray()
        merged.forEach { arr.put(JSONArray().put(it.start).put(it.end)) }
        try {
            partFile.writeText(JSONObject().put("completed", arr).toString())
        } catch (e: Exception) {
            // Losing the sidecar write only means this range is fetched again on resume.
            Log.w(TAG, "could not persist resume state: ${e.message}")
        }
    }

    private fun loadCompleted(): List<Segment> {
        if (!partFile.exists()) return emptyList()
        return try {
            val arr = JSONObject(partFile.readText()).optJSONArray("completed") ?: return emptyList()
            val out = ArrayList<Segment>(arr.length())
            for (i in 0 until arr.length()) {
                val pair = arr.getJSONArray(i)
                val s = pair.getLong(0); val e = pair.getLong(1)
                // Empty, inverted or out-of-size pairs are dropped; an unreadable sidecar yields
                // an empty list and a full re-download.
                if (e > s && e <= expectedSize) out.add(Segment(s, e))
            }
            mergeRanges(out)
        } catch (_: Exception) { emptyList() }
    }

    // Sorts by start and folds overlapping or touching ranges: [0,4),[4,8),[10,12) becomes
    // [0,8),[10,12).
    private fun mergeRanges(segs: List<Segment>): List<Segment> {
        val sorted = segs.sortedBy { it.start }
        val out = ArrayList<Segment>()
        for (seg in sorted) {
            val last = out.lastOrNull()
            if (last != null && seg.start <= last.end) {
                out[out.size - 1] = Segment(last.start, maxOf(last.end, seg.end))
            } else out.add(seg)
        }
        return out
    }

    private fun remainingSegments(completed: List<Segment>): List<Segment> {
        val todo = ArrayList<Segment>()
        // Segment size is never below 64 KiB, whatever segmentBytes is.
        val size = maxOf(64 * 1024L, segmentBytes)
        var pos = 0L
        for (seg in completed.sortedBy { it.start }) {
            // Fills the gap before each finished range. For a 10 MiB file with [0,4 MiB) done, pos
            // becomes 4 MiB and the tail is cut into [4,8) and [8,10) MiB.
            if (seg.start > pos) cutInto(todo, pos, minOf(seg.start, expectedSize), size)
            pos = maxOf(pos, seg.end)
            if (pos >= expectedSize) break
        }
        if (pos < expectedSize) cutInto(todo, pos, expectedSize, size)
        return todo
    }

    // Cuts [from, to) into pieces of at most size bytes, with the last one shorter.
    private fun cutInto(out: MutableList<Segment>, from: Long, to: Long, size: Long) {
        var start = from
        while (start < to) {
            val end = minOf(start + size, to)
            out.add(Segment(start, end))
            start = end
        }
    }

    companion object {
        private const val TAG = "CalvotiaNetDl"
        const val DEFAULT_PARALLEL = 4
        const val SEGMENT_BYTES = 4L * 1024 * 1024
        const val SMALL_FILE_BYTES = 1L * 1024 * 1024 // below this, stream whole
        private const val SEGMENT_MAX_RETRIES = 6
        /**
         * Four minutes with no bytes written ends retries and the offline wait.
         */
        private const val STALL_TIMEOUT_MS = 240_000L // ~4 min with no progress -> give up

        // Shared pooled client, created on first use.
        private val sharedClient: OkHttpClient by lazy {
            // Created once, on first use, and shared by every instance, so connections are pooled
            // across downloads.
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()
        }
    }
}
