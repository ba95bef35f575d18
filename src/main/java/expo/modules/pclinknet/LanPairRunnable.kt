/*
 * Sends a LAN pairing request for one PC and resolves the promise with the result. Any throw
 * rejects the promise with ERR_LAN_PAIR.
 */
package expo.modules.pclinknet

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException

class LanPairRunnable(private val promise: Promise, private val pcId: String) : Runnable {
  override fun run() {
    try {
      promise.resolve(LanPairing.request(pcId))
    } catch (e: Throwable) {
      promise.reject(CodedException("ERR_LAN_PAIR", e.message ?: "Could not send the request", e as? Exception))
    }
  }
}
