/*
 * Calls LanPairing.stop, ignoring every argument, and yields true once that call returns.
 */
package expo.modules.pclinknet

import kotlin.jvm.functions.Function1

/** Stops LAN pairing. */
class StopLanPairingFunction : Function1<Array<Any?>, Any> {
  override fun invoke(it: Array<Any?>) = run {
    LanPairing.stop()
    true
  }
}
