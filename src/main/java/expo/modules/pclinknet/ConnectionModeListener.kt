/*
 * Forwards the Wi-Fi-only flag to JavaScript as an onConnectionMode event and ignores any send
 * failure.
 */
package expo.modules.pclinknet

class ConnectionModeListener(private val module: CalvotiaNetModule) : (Boolean) -> Unit {
  override fun invoke(wifi: Boolean) {
    runCatching { module.sendEvent("onConnectionMode", mapOf("wifiOnly" to wifi)) }
  }
}
