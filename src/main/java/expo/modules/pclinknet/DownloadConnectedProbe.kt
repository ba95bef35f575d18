/*
 * Answers a ranged download's connection check with the module's engine connection state.
 */
package expo.modules.pclinknet

class DownloadConnectedProbe(private val module: CalvotiaNetModule) : () -> Boolean {
  override fun invoke(): Boolean = module.engineConnected()
}
