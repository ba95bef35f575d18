/*
 * Forwards the transport name to JavaScript as onNetworkChanged and ignores any send failure.
 */
package expo.modules.pclinknet

class NetworkChangedListener(private val module: CalvotiaNetModule) : (String) -> Unit {
  override fun invoke(transport: String) {
    runCatching { module.sendEvent("onNetworkChanged", mapOf("transport" to transport)) }
  }
}
