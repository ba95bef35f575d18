/*
 * Removes a peer's forward only if an engine exists and returns null either way.
 */
package expo.modules.pclinknet

class UnforwardCallable(
  private val module: CalvotiaNetModule,
  private val peer: String
) : () -> Any? {
  override fun invoke(): Any? {
    if (NetEngine.hasEngine()) NetEngine.get(module.context).unforward(peer)
    return null
  }
}
