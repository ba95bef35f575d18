package com.weltarel.calvotia

import android.app.Application
import android.content.res.Configuration

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory
import expo.modules.pclinknet.AppVisibility
import expo.modules.pclinknet.NetEngine
import expo.modules.pclinknet.NetPrefs
import expo.modules.pclinknet.NetService

class MainApplication : Application(), ReactApplication {

  /**
   * Built on first access, not when the application object is constructed.
   */
  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList = PackageList(this).packages,
    )
  }

  override fun onCreate() {
    super.onCreate()
    // Before any activity starts, so one on screen since launch counts as the app in the foreground.
    AppVisibility.install(this)
    DefaultNewArchitectureEntryPoint.releaseLevel = try {
      // Maps the text to its ReleaseLevel constant; a name with no matching constant falls back to
      // STABLE.
      ReleaseLevel.valueOf("stable".uppercase())
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)

    // When a licensed PC is already paired, start the connection on a
    // background thread so app launch doesn't wait for the network.
    startConnectionEarly()
  }

  /**
   * Any failure here is swallowed, so reading prefs or starting the thread can never crash app
   * launch.
   */
  private fun startConnectionEarly() {
    try {
      val app = this
      // Nothing to connect to unless a PC is paired and the app is licensed.
      if (!NetPrefs.hasPairedPc(app) || !NetPrefs.isLicensed(app)) return
      // Daemon thread, so it never keeps the process alive; its own errors are dropped too.
      Thread({
        try {
          NetEngine.ensureStarted(app.applicationContext, 25_000)
          NetService.start(app.applicationContext)
        } catch (_: Throwable) {}
      }, "calvotia-early-start").apply { isDaemon = true }.start()
    } catch (_: Throwable) {}
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
