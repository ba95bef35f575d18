/*
 * Polls one LAN pairing request and resolves with its answer. It never rejects: a failure resolves
 * an unknown-status JSON instead.
 */
package expo.modules.pclinknet

import expo.modules.kotlin.Promise

class LanPollRunnable(private val promise: Promise, private val requestId: String) : Runnable {
  override fun run() {
    try {
      promise.resolve(LanPairing.poll(requestId))
    } catch (_: Throwable) {
      promise.resolve("""{"status":"unknown"}""")
    }
  }
}
