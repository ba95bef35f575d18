/*
 * Tests the notifications that the session drives, read back through Robolectric's
 * NotificationManager shadow by their title and text extras. These are the running notification,
 * the lost-connection and Wi-Fi-only drop alerts with their action buttons, and the JobScheduler
 * rescue after a start with no network. Android's clock only moves when the main looper is idled,
 * so time-based behaviour is reached with idleFor or Rig.waitFor. The alert actions are fired by
 * sending their PendingIntents, as a tap would.
 */
package expo.modules.pclinknet

import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.net.NetworkCapabilities
import android.os.Looper
import com.weltarel.calvotia.MainActivity
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.PhoneNetwork
import testrig.Rig

/** Jobs 13, 14 and 15: the running notification, the connection alerts and the network-wait rescue. */
@RunWith(RobolectricTestRunner::class)
class NotificationTest {
  private lateinit var rig: Rig

  @After fun tearDown() = rig.close()

  /**
   * A getter, because rig is only assigned inside each test.
   */
  private val nm get() = rig.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  private fun texts() = shadowOf(nm).allNotifications.map { it.extras.getCharSequence("android.text").toString() }
  private fun titles() = shadowOf(nm).allNotifications.map { it.extras.getCharSequence("android.title").toString() }

  @Test
  fun runningNotificationFollowsTheSession() {
    rig = Rig()
    rig.call("pair", rig.pc.newPairingCode())
    // The connecting text may pass too quickly to be seen, so either text is accepted.
    Rig.waitFor(what = "connecting text") { texts().contains("Connecting to your PC…") || texts().contains("Connected to your PC") }
    Rig.waitFor(what = "connected text") { texts().contains("Connected to your PC") }
    // The session runs as the foreground NetService.
    assertEquals(NetService::class.java.name, shadowOf(rig.app).nextStartedService.component!!.className)
    // The app's own link sentence shows at once, and goes when it is stale.
    rig.call("setLinkState", "down", "pc_offline")
    assertTrue(texts().contains("Your PC is offline"))
    // Idling the looper for 20 s moves Android's clock past the point where the link sentence
    // counts as stale.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
    assertFalse(texts().contains("Your PC is offline"))
    rig.call("stop", "user")
    // A user stop removes the running notification.
    Rig.waitFor(what = "notification removed") { texts().isEmpty() }
    // The app's own stop is no lost link, also after the re-check.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
    assertFalse(titles().contains("Connection to your PC lost"))
  }

  @Test
  fun lostConnectionAlertInTheBackgroundReconnects() {
    rig = Rig()
    rig.connected()
    rig.pc.frozen = true
    Rig.waitFor(45_000, "lost alert") { titles().contains("Connection to your PC lost") }
    val alert = shadowOf(nm).allNotifications.first { it.extras.getCharSequence("android.title") == "Connection to your PC lost" }
    assertEquals("Reconnect", alert.actions[0].title)
    rig.pc.frozen = false
    alert.actions[0].actionIntent.send()
    Rig.waitFor(what = "reconnected") { PcSession.isConnected }
    assertFalse(titles().contains("Connection to your PC lost"))
    // The PC switched off: the round ends before the alert's wait is over, and the alert comes all the same.
    rig.pc.stop()
    Rig.waitFor(45_000, "lost alert, PC off") { titles().contains("Connection to your PC lost") }
    // The session records why it ended: the PC is offline.
    assertEquals("pc_offline", PcSession.snapshot(rig.app).reason)
    // Coming to the foreground takes the alert down.
    Robolectric.buildActivity(MainActivity::class.java).setup()
    assertFalse(titles().contains("Connection to your PC lost"))
  }

  @Test
  fun wifiOnlyDropAlertSwitchesToWifiPlusInternet() {
    // Starting on cellular means Wi-Fi only cuts the link at once.
    rig = Rig(network = NetworkCapabilities.TRANSPORT_CELLULAR)
    rig.connected()
    rig.call("setWifiOnly", true)
    Rig.waitFor(what = "drop alert") { titles().contains("Connection dropped: Only Wi-Fi is on") }
    val alert = shadowOf(nm).allNotifications.first()
    // The action is picked by its title, not by its position.
    val switch = alert.actions.first { it.title == "Switch to Wi-Fi plus internet" }
    switch.actionIntent.send()
    // The action turns Wi-Fi only off, after which the session reconnects by itself.
    Rig.waitFor(what = "Wi-Fi only off") { !NetPrefs.isWifiOnly(rig.app) }
    Rig.waitFor(what = "connected") { PcSession.isConnected }
    assertFalse(titles().contains("Connection dropped: Only Wi-Fi is on"))
  }

  @Test
  fun noNetworkWaitsForOneThenTheJobConnects() {
    rig = Rig(network = null)
    rig.call("pair", rig.pc.newPairingCode())
    // With no network the session stops with reason no_network.
    Rig.waitFor(what = "no_network stop") { PcSession.snapshot(rig.app).reason == "no_network" }
    val scheduler = rig.app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
    Rig.waitFor(what = "job") { scheduler.allPendingJobs.isNotEmpty() }
    // Exactly one job is pending, and it is the rescue job.
    assertEquals(NetRescueJob::class.java.name, scheduler.allPendingJobs.single().service.className)
    // The network comes back before the job runs, so the job can connect.
    PhoneNetwork.set(rig.app, NetworkCapabilities.TRANSPORT_WIFI)
    val job = Robolectric.buildService(NetRescueJob::class.java).create().get()
    // The system hands the job its parameters; nothing in them is read here.
    val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
    // true means the job keeps working after onStartJob returns.
    assertTrue(job.onStartJob(unsafe.allocateInstance(JobParameters::class.java) as JobParameters))
    Rig.waitFor(what = "connected") { PcSession.isConnected }
    // The rescue stamps the time of its last run.
    assertTrue(NetRescue.lastRun(rig.app) > 0)
  }
}
