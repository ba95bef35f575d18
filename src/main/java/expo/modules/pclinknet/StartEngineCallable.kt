/*
 * Returns null at once when the engine is not allowed. Otherwise it refreshes DNS and then starts
 * the engine, recording whether the start succeeded.
 */
package expo.modules.pclinknet

class StartEngineCallable(private val module: CalvotiaNetModule) : () -> Any? {
  override fun invoke(): Any? {
    if (!NetEngine.allowed(module.context)) return null
    val net = NetEngine.get(module.context)
    NetEngine.refreshDns(module.context, net)
    try {
      net.start()
      NetEngine.noteStartResult(module.context, true)
    } catch (e: Throwable) {
      // A failed start is recorded only while some transport is present, so an offline failure is
      // not counted. The error is rethrown either way.
      if (NetworkSnapshot.transport(module.context) != "none") {
        NetEngine.noteStartResult(module.context, false)
      }
      throw e
    }
    return null
  }
}
