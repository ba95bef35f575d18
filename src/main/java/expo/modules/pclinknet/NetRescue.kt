package expo.modules.pclinknet

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.util.Log

/**
 * Waits for the phone to get back onto a network while nothing of the app is running.
 *
 * A [JobScheduler] job with a required network type is deferred by the OS, and when
 * such a network arrives Android starts [NetRescueJob] in the background, which tries
 * to reconnect.
 *
 * `unmetered` asks for an unmetered network; otherwise any network will do.
 */
object NetRescue {

  private const val TAG = "CalvotiaNet"

  /**
   * A fixed id means each schedule replaces any pending wait, so at most one wait exists at a
   * time.
   */
  private const val JOB_ID = 51988

  fun waitForNetwork(context: Context, unmetered: Boolean) {
    try {
      val app = context.applicationContext
      val scheduler = app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler ?: return
      // Not persisted, so a pending wait does not survive a reboot.
      val builder = JobInfo.Builder(JOB_ID, ComponentName(app, NetRescueJob::class.java))
        .setRequiredNetworkType(
          if (unmetered) JobInfo.NETWORK_TYPE_UNMETERED else JobInfo.NETWORK_TYPE_ANY,
        )
        .setPersisted(false)
      // Keep rounds at least a minute apart.
      if (System.currentTimeMillis() - lastRun(app) < 60_000L) {
        // The delay is a full minute from now, not what remains. With a round 20 s ago, the next
        // round is at least 80 s after it. If the wall clock is set back, the difference goes
        // negative and still counts as recent.
        builder.setMinimumLatency(60_000L)
      }
      scheduler.schedule(builder.build())
    } catch (e: Exception) {
      Log.w(TAG, "could not wait for the network: ${e.message}")
    }
  }

  /** Stop waiting for a network. */
  fun cancelNetworkWait(context: Context) {
    try {
      (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler)
        ?.cancel(JOB_ID)
    } catch (_: Exception) {
    }
  }

  /** Same as [cancelNetworkWait]. */
  fun cancelJob(context: Context) = cancelNetworkWait(context)

  // ---- pacing ----
  //
  // The time of the last round is kept in preferences, so the spacing between
  // rounds survives the process dying in between.
  private fun prefs(c: Context): SharedPreferences =
    c.applicationContext.getSharedPreferences("calvotia_net_return", Context.MODE_PRIVATE)

  /**
   * 0 when no round has run, so the first wait has no delay.
   */
  fun lastRun(c: Context): Long = prefs(c).getLong("lastRun", 0L)

  fun noteRun(c: Context) =
    prefs(c).edit().putLong("lastRun", System.currentTimeMillis()).apply()
}
