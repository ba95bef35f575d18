/*
 * Emits onLanPeers carrying the current epoch time in milliseconds as a double and ignores any
 * send failure.
 */
package expo.modules.pclinknet

class LanPeersEvent(private val module: CalvotiaNetModule) : () -> Unit {
  override fun invoke() {
    runCatching { module.sendEvent("onLanPeers", mapOf("at" to System.currentTimeMillis().toDouble())) }
  }
}
