/*
 * Returns the engine's status JSON for the module context.
 */
package expo.modules.pclinknet

class StatusCallable(private val module: CalvotiaNetModule) : () -> Any {
  override fun invoke(): Any = NetEngine.get(module.context).statusJSON()
}
