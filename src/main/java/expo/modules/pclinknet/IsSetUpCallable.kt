/*
 * Returns whether the engine is set up for the module context.
 */
package expo.modules.pclinknet

class IsSetUpCallable(private val module: CalvotiaNetModule) : () -> Any {
  override fun invoke(): Any = NetEngine.get(module.context).isSetUp()
}
