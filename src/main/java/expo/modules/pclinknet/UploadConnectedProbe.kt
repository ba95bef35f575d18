/*
 * Answers a chunked upload's connection check with the module's engine connection state.
 */
package expo.modules.pclinknet

class UploadConnectedProbe(private val module: CalvotiaNetModule) : () -> Boolean {
  override fun invoke(): Boolean = module.engineConnected()
}
