/*
 * Sends a LAN invite's PC id and name to JavaScript as onLanInvite and ignores any send failure.
 */
package expo.modules.pclinknet

class LanInviteListener(private val module: CalvotiaNetModule) : (String, String) -> Unit {
  override fun invoke(pcId: String, pcName: String) {
    runCatching { module.sendEvent("onLanInvite", mapOf("pcId" to pcId, "pcName" to pcName)) }
  }
}
