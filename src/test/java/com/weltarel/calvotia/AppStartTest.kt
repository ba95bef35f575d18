/*
 * Checks the application's start-up: the entry points it wires, and whether onCreate brings up the
 * net engine and its running notification. The first two tests pair and mark the PC before calling
 * onCreate, since that is the state onCreate is expected to act on, and differ only in the licence
 * the rig is built with. The activity test checks the splash registration, the React delegate's
 * component name and the root view tag, and that back finishes the root activity. Each test builds
 * its own Rig and tearDown closes it.
 */
package com.weltarel.calvotia

import android.app.NotificationManager
import android.content.Context
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.pclinknet.NetEngine
import expo.modules.pclinknet.NetPrefs
import expo.modules.splashscreen.SplashScreenManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testrig.Rig

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  /**
   * lateinit because every test assigns it as its first step, so tearDown always has a rig to
   * close.
   */
  private lateinit var rig: Rig

  @After fun tearDown() = rig.close()

  @Test
  fun pairedLicensedAppStartsTheEngineAndTheRunningNotificationEarly() {
    rig = Rig()
    val app = rig.app as MainApplication
    // Pairing with a fresh code from the rig's PC and setting the paired flag both come before
    // onCreate, which is expected to find them and start the engine early.
    NetEngine.get(app).pair(rig.pc.newPairingCode())
    NetPrefs.setPairedPc(app, true)
    app.onCreate()

    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertSame(app, ApplicationLifecycleDispatcher.createdApp)
    // The package list is compared in order, not just as a set.
    assertEquals(listOf("expo.modules.pclinknet.CalvotiaNetModule", "expo.modules.downloadssaver.DownloadsSaverModule"),
      app.reactHost.packages)
    val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // The running state is read as a substring of the status JSON, so the match depends on the
    // exact spelling with no space after the colon; waitFor polls because the start need not be
    // finished when onCreate returns.
    Rig.waitFor(what = "engine running") { NetEngine.get(app).statusJSON().contains("\"running\":true") }
    Rig.waitFor(what = "running notification") { shadowOf(nm).allNotifications.isNotEmpty() }
  }

  @Test
  fun unlicensedAppDoesNotStartEarly() {
    rig = Rig(licensed = false)
    val app = rig.app as MainApplication
    NetEngine.get(app).pair(rig.pc.newPairingCode())
    NetPrefs.setPairedPc(app, true)
    app.onCreate()
    // With nothing expected to start there is no event to wait for, so the test pauses a fixed 500
    // ms before checking that the engine is not running.
    Thread.sleep(500)
    assertFalse(NetEngine.get(app).statusJSON().contains("\"running\":true"))
  }

  @Test
  fun mainActivityOpensWithSplashAndReactDelegate() {
    rig = Rig()
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity = controller.get()
    // Checked by identity: the splash manager must hold this very activity instance.
    assertSame(activity, SplashScreenManager.registeredActivity())
    val delegate = activity.reactDelegate as ReactActivityDelegateWrapper
    assertEquals("main", delegate.mainComponentName)
    // The first child of the content view carries the tag "main", the same name the delegate
    // reports.
    assertEquals("main", activity.findViewById<android.view.View>(android.R.id.content).let {
      (it as android.view.ViewGroup).getChildAt(0).tag
    })
    // On Android 12 and later, back runs the default handling, which finishes the root activity.
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }
}
