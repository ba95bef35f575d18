// Stand-in for Expo's app host (host stand-in, stubs/): the React host factory, the lifecycle
// dispatcher and the activity delegate wrapper that MainApplication and MainActivity call.
package expo.modules

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<String>): ReactHost =
    object : ReactHost {
      override val context = context
      override val packages = packageList
    }
}

object ApplicationLifecycleDispatcher {
  @Volatile var createdApp: Application? = null
    private set
  @Volatile var lastConfiguration: Configuration? = null
    private set

  fun onApplicationCreate(application: Application) { createdApp = application }

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {
    lastConfiguration = newConfig
  }
}

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  val isNewArchitectureEnabled: Boolean,
  val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
}
