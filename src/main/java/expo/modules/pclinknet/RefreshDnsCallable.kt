/*
 * Refreshes the engine's DNS for the module context and always returns null.
 */
package expo.modules.pclinknet

class RefreshDnsCallable(private val module: CalvotiaNetModule) : () -> Any? {
  override fun invoke(): Any? {
    NetEngine.refreshDns(module.context)
    return null
  }
}
