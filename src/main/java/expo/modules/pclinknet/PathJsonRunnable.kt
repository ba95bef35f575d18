/*
 * Resolves the engine's path JSON for a peer. It resolves null when no engine exists or the lookup
 * throws, so the promise is never rejected.
 */
package expo.modules.pclinknet

import expo.modules.kotlin.Promise

class PathJsonRunnable(
  private val promise: Promise,
  private val module: CalvotiaNetModule,
  private val peer: String
) : Runnable {
  override fun run() {
    try {
      promise.resolve(if (NetEngine.hasEngine()) NetEngine.get(module.context).pathJSON(peer) else null)
    } catch (_: Throwable) {
      promise.resolve(null)
    }
  }
}
