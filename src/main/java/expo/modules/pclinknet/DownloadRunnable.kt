/*
 * Runs one ranged download for a JavaScript call and settles its promise. Options are read from an
 * untyped map with fallbacks. The downloader is registered under its id while it runs, so
 * cancel-all can reach it. It is removed on both success and failure before the promise settles.
 */
package expo.modules.pclinknet

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException

class DownloadRunnable(
  private val opts: Map<String, Any?>,
  private val module: CalvotiaNetModule,
  private val id: String,
  private val promise: Promise
) : Runnable {
  override fun run() {
    try {
      // Header values of any type are turned into strings, so 3 becomes "3".
      val headers = (opts["headers"] as? Map<String, Any?> ?: emptyMap()).mapValues { "${it.value}" }
      // This runs after header parsing but before any downloader exists, so a disabled link
      // rejects without registering anything.
      if (!NetPrefs.isMasterOn(module.context)) throw IllegalStateException("PC Link is turned off")
      // A missing, non-numeric, zero or negative parallel count falls back to the downloader's
      // default.
      val dl = RangedDownloader(
        url = opts["url"] as? String ?: "",
        headers = headers,
        destPath = module.localPath(opts["destUri"] as? String ?: ""),
        expectedSize = (opts["size"] as? Number)?.toLong() ?: 0L,
        parallel = (opts["parallel"] as? Number)?.toInt()?.takeIf { it > 0 } ?: RangedDownloader.DEFAULT_PARALLEL,
        connected = DownloadConnectedProbe(module),
        onProgress = DownloadProgressListener(module, id)
      )
      module.downloads[id] = dl
      val result = dl.run()
      module.downloads.remove(id)
      promise.resolve(result)
    } catch (e: Throwable) {
      module.downloads.remove(id)
      promise.reject(CodedException("ERR_CALVOTIA_DL", e.message ?: "download failed", e as? Exception))
    }
  }
}
