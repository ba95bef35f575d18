/*
 * Returns the engine's port for a peer, passing the millisecond timeout widened to Long.
 */
package expo.modules.pclinknet

class PortForCallable(
  private val module: CalvotiaNetModule,
  private val peer: String,
  private val timeoutMs: Int
) : () -> Any {
  override fun invoke(): Any = NetEngine.portFor(module.context, peer, timeoutMs.toLong())
}
