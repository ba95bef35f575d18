/*
 * Runs one chunked upload for a JavaScript call and settles its promise. Options are read from an
 * untyped map, and each missing string falls back to empty. The uploader is registered under its
 * id while it runs, so cancel-all can reach it. It is removed on both success and failure before
 * the promise settles.
 */
package expo.modules.pclinknet

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException

class UploadRunnable(
  private val opts: Map<String, Any?>,
  private val module: CalvotiaNetModule,
  private val id: String,
  private val promise: Promise
) : Runnable {
  override fun run() {
    try {
      // Header values of any type are turned into strings, so true becomes "true".
      val headers = (opts["headers"] as? Map<String, Any?> ?: emptyMap()).mapValues { "${it.value}" }
      // This runs after header parsing but before any uploader exists, so a disabled link rejects
      // without registering anything.
      if (!NetPrefs.isMasterOn(module.context)) throw IllegalStateException("PC Link is turned off")
      // A missing, non-numeric, zero or negative parallel count falls back to the uploader's
      // default.
      val up = ChunkedUploader(
        baseUrl = opts["baseUrl"] as? String ?: "",
        headers = headers,
        share = opts["share"] as? String ?: "",
        destDirRel = opts["destDirRel"] as? String ?: "",
        fileName = opts["fileName"] as? String ?: "",
        localPath = module.localPath(opts["localUri"] as? String ?: ""),
        parallel = (opts["parallel"] as? Number)?.toInt()?.takeIf { it > 0 } ?: ChunkedUploader.DEFAULT_PARALLEL,
        connected = UploadConnectedProbe(module),
        onProgress = UploadProgressListener(module, id)
      )
      module.uploads[id] = up
      val result = up.run()
      module.uploads.remove(id)
      promise.resolve(result)
    } catch (e: Throwable) {
      module.uploads.remove(id)
      promise.reject(CodedException("ERR_CALVOTIA_UP", e.message ?: "upload failed", e as? Exception))
    }
  }
}
