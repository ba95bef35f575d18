package expo.modules.pclinknet

import kotlin.jvm.functions.Function1

/** LAN pairing peers as JSON. */
class LanPeersFunction : Function1<Array<Any?>, Any> {
  /**
   * Ignores the argument array and returns whatever peersJson produces.
   */
  override fun invoke(it: Array<Any?>) = LanPairing.peersJson()
}
