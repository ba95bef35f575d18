/*
 * Stops the engine only if one exists and returns null either way.
 */
package expo.modules.pclinknet

class StopEngineCallable(private val module: CalvotiaNetModule) : () -> Any? {
  override fun invoke(): Any? {
    if (NetEngine.hasEngine()) NetEngine.get(module.context).stop()
    return null
  }
}
