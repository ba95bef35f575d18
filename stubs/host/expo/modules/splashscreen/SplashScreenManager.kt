// Stand-in for expo-splash-screen's SplashScreenManager (host stand-in, stubs/).
package expo.modules.splashscreen

import android.app.Activity
import java.lang.ref.WeakReference

object SplashScreenManager {
  @Volatile private var registered = WeakReference<Activity>(null)

  /**
   * Only records the activity; expo-splash-screen also installs the splash screen on it.
   */
  fun registerOnActivity(activity: Activity) { registered = WeakReference(activity) }

  fun registeredActivity(): Activity? = registered.get()
}
