// Stand-in for React Native's app host (host stand-in, stubs/): ReactHost, ReactApplication,
// PackageList and the native entry point. The JavaScript bundle is not part of this build.
package com.facebook.react

import android.app.Application
import android.content.Context

interface ReactHost {
  val context: Context
  val packages: List<String>
}

interface ReactApplication {
  val reactHost: ReactHost
}

/** The autolinked native packages; here the Expo modules this project holds. */
class PackageList(private val application: Application) {
  val packages: List<String>
    get() = listOf("expo.modules.pclinknet.CalvotiaNetModule", "expo.modules.downloadssaver.DownloadsSaverModule")
}

object ReactNativeApplicationEntryPoint {
  @Volatile var loaded: Context? = null
    private set

  @JvmStatic fun loadReactNative(context: Context) {
    loaded = context
  }
}
