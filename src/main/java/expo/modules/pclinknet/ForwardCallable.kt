/*
 * Throws when PC Link is off; otherwise forwards the peer through the engine and returns the
 * result narrowed to Int.
 */
package expo.modules.pclinknet

class ForwardCallable(
  private val module: CalvotiaNetModule,
  private val peer: String
) : () -> Any {
  override fun invoke(): Any {
    if (!NetPrefs.isMasterOn(module.context)) throw IllegalStateException("PC Link is turned off")
    return NetEngine.get(module.context).forward(peer).toInt()
  }
}
