/*
 * Cancels every registered download, then every upload; a cancel that throws is swallowed so the
 * remaining transfers are still cancelled.
 */
package expo.modules.pclinknet

class CancelAllTransfers(private val module: CalvotiaNetModule) : () -> Unit {
  override fun invoke() {
    for (dl in module.downloads.values) {
      try {
        dl.cancel()
      } catch (_: Throwable) {
      }
    }
    for (up in module.uploads.values) {
      try {
        up.cancel()
      } catch (_: Throwable) {
      }
    }
  }
}
