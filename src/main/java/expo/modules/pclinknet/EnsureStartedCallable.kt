/*
 * Returns NetEngine.ensureStarted for the module context, with the millisecond timeout widened to
 * Long.
 */
package expo.modules.pclinknet

class EnsureStartedCallable(
  private val module: CalvotiaNetModule,
  private val timeoutMs: Int
) : () -> Any {
  override fun invoke(): Any = NetEngine.ensureStarted(module.context, timeoutMs.toLong())
}
