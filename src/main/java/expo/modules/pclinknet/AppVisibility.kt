/*
 * Tracks whether the app has a started activity by counting onActivityStarted and
 * onActivityStopped calls from lifecycle callbacks that `install` registers once. `foreground`
 * stays false until install has run, and listeners hear only changes between zero and more than
 * zero started activities, not every start or stop.
 */
package expo.modules.pclinknet

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArrayList

/** Whether any activity of the app is started, and a listener for each change. */
object AppVisibility {
  @Volatile var foreground = false
    private set
  @Volatile private var installed = false
  /**
   * Guarded by the object's lock in `change`.
   */
  private var started = 0
  private val listeners = CopyOnWriteArrayList<(Boolean) -> Unit>()

  fun addListener(fn: (Boolean) -> Unit) { listeners.add(fn) }

  @Synchronized
  fun install(context: Context) {
    if (installed) return
    // A context whose application context is not an Application leaves `installed` false, so a
    // later call can still install.
    val app = context.applicationContext as? Application ?: return
    installed = true
    app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
      override fun onActivityStarted(activity: Activity) = change(+1)
      override fun onActivityStopped(activity: Activity) = change(-1)
      override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
      override fun onActivityResumed(activity: Activity) {}
      override fun onActivityPaused(activity: Activity) {}
      override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
      override fun onActivityDestroyed(activity: Activity) {}
    })
  }

  private fun change(by: Int) {
    // The count never goes below zero, so an extra stop cannot leave a negative count; e.g. 1 → 0
    // reports background, 0 → 1 reports foreground.
    val now = synchronized(this) { started = maxOf(0, started + by); started > 0 }
    if (now == foreground) return
    foreground = now
    // A throwing listener must not keep the others from hearing the change.
    for (l in listeners) runCatching { l(now) }
  }
}
