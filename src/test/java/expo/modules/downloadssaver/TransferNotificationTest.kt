/*
 * Checks that the transfer notification and its foreground service exist only while the app is off
 * screen, and that a paused card's Cancel action reaches the module as an onTransferAction event.
 * One test walks the sequence: start a transfer with the activity shown, stop the activity, run
 * the service by hand, pause, destroy the service, tap Cancel, then bring the app back and stop
 * the transfer. Robolectric records service start requests without running them, so the test
 * builds the service itself.
 */
package expo.modules.downloadssaver

import android.app.NotificationManager
import android.content.Context
import com.weltarel.calvotia.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testrig.Rig

/** Job 26: the transfer notification and its foreground service. */
@RunWith(RobolectricTestRunner::class)
class TransferNotificationTest {
  private lateinit var rig: Rig

  @After fun tearDown() = rig.close()

  @Test
  fun progressShowsOnlyInTheBackgroundAndAPausedCardsCancelReachesTheModule() {
    rig = Rig()
    val nm = rig.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // The map transferStart and transferSetState take; progress is passed as 30.0 and read back
    // from the notification as the int 30.
    fun state(mode: String) = mapOf("title" to "Downloading movie.mkv", "text" to "12 MB of 40 MB", "progress" to 30.0,
      "upload" to false, "mode" to mode, "canPause" to true)

    // The app on screen since launch: no service; leaving it starts one.
    val launched = Robolectric.buildActivity(MainActivity::class.java).setup()
    rig.callSaver("transferStart", state("active"))
    // While the launched activity is started, transferStart must request no service.
    assertNull(shadowOf(rig.app).nextStartedService)
    launched.stop()
    assertEquals(TransferService::class.java.name, shadowOf(rig.app).nextStartedService.component!!.className)
    // Creating the service and running onStartCommand by hand yields the foreground notification
    // the start request would have shown.
    val service = Robolectric.buildService(TransferService::class.java).create().startCommand(0, 1)
    val shown = shadowOf(service.get()).lastForegroundNotification
    assertEquals("Downloading movie.mkv", shown.extras.getCharSequence("android.title"))
    assertEquals(30, shown.extras.getInt("android.progress"))

    rig.callSaver("transferSetState", state(TransferService.MODE_PAUSED))
    service.destroy() // Android destroys the stopped service; the paused card stays.
    // single() fails unless exactly one notification remains: the paused card, with Resume before
    // Cancel.
    val paused = shadowOf(nm).allNotifications.single()
    assertEquals(listOf("Resume", "Cancel"), paused.actions.map { it.title.toString() })
    paused.actions.first { it.title == "Cancel" }.actionIntent.send()
    // Idling delivers the broadcast from the Cancel PendingIntent before the events are read.
    Rig.idle()
    assertEquals(listOf(mapOf("action" to "cancel")), rig.events("onTransferAction"))

    // With the app on screen there is no notification and no service.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    // Bringing the app on screen removes the paused card, and transferStop then shows nothing.
    assertTrue(shadowOf(nm).allNotifications.isEmpty())
    activity.stop()
    rig.callSaver("transferStop")
    assertTrue(shadowOf(nm).allNotifications.isEmpty())
  }
}
