package expo.modules.downloadssaver

import android.content.Context

/**
 * The app's `notification_icon` drawable, or [fallback] when it cannot be resolved.
 */
fun Context.weltaRelSmallIcon(fallback: Int): Int {
  // `getIdentifier` returns 0 when no such drawable exists.
  val id = resources.getIdentifier("notification_icon", "drawable", packageName)
  return if (id != 0) id else fallback
}
