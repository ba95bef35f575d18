package expo.modules.downloadssaver

import android.app.NotificationManager
import android.content.Context
import com.weltarel.calvotia.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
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

  @After fun tearDown() {
    TransferActions.listener = null
    rig.close()
  }

  @Test
  fun progressShowsOnlyInTheBackgroundAndItsTapsReachTheListener() {
    rig = Rig()
    val nm = rig.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val taps = ArrayList<String>()
    TransferActions.listener = { taps.add(it) }

    TransferService.start(rig.app, "Downloading movie.mkv", "12 MB of 40 MB", 30, upload = false)
    assertEquals(TransferService::class.java.name, shadowOf(rig.app).nextStartedService.component!!.className)
    val service = Robolectric.buildService(TransferService::class.java).create().startCommand(0, 1)
    val shown = shadowOf(service.get()).lastForegroundNotification
    assertEquals("Downloading movie.mkv", shown.extras.getCharSequence("android.title"))
    assertEquals(30, shown.extras.getInt("android.progress"))

    TransferService.setState(rig.app, "Paused", "12 MB of 40 MB", 30, false, TransferService.MODE_PAUSED, true)
    service.destroy() // Android destroys the stopped service; the paused card stays.
    val paused = shadowOf(nm).allNotifications.single()
    assertEquals(listOf("Resume", "Cancel"), paused.actions.map { it.title.toString() })

    TransferService.setState(rig.app, "Downloading", "", 40, false, TransferService.MODE_ACTIVE, true)
    Robolectric.buildService(TransferService::class.java).create().startCommand(0, 2)
    val active = shadowOf(nm).allNotifications.single()
    active.actions.first { it.title == "Pause" }.actionIntent.send()
    Rig.idle()
    assertEquals(listOf("pause"), taps)

    // With the app on screen there is no notification and no service.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    assertTrue(shadowOf(nm).allNotifications.isEmpty())
    activity.stop()
    TransferService.stop(rig.app)
    assertTrue(shadowOf(nm).allNotifications.isEmpty())
  }
}
