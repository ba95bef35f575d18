package expo.modules.pclinknet

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.os.SystemClock

/**
 * The round of reconnect attempts a [NetRescue] network-wait runs once a network
 * is available.
 *
 * It connects, waits up to 17 seconds for the outcome on a background thread, and
 * then reports the job finished.
 */
class NetRescueJob : JobService() {

  override fun onStartJob(params: JobParameters): Boolean {
    val context = applicationContext
    // Returning false here ends the job at once with no work done.
    if (!NetPrefs.hasPairedPc(context)) return false
    if (!NetPrefs.isLicensed(context)) return false
    // Checked when the job runs, not when it was scheduled: the master switch may
    // have been turned off in between.
    if (!NetPrefs.isMasterOn(context)) return false
    // A session is already running, so no second connect is started.
    if (PcSession.isActive) return false

    // Noted before connecting, so a round that fails still counts toward the one-minute spacing.
    NetRescue.noteRun(context)

    Thread({
      try {
        PcSession.connect(context, "network")
        // 17 s limit, checked every 500 ms. Any phase other than the three that break keeps it
        // waiting.
        val deadline = SystemClock.elapsedRealtime() + 17_000L
        while (SystemClock.elapsedRealtime() < deadline) {
          when (PcSession.phase()) {
            PcSession.Phase.CONNECTED,
            PcSession.Phase.STOPPED,
            PcSession.Phase.OFF -> break
            else -> Thread.sleep(500)
          }
        }
      } catch (_: Throwable) {
        // A failed attempt still finishes the job below.
      }

      // false asks for no retry. Another round needs a new waitForNetwork call.
      jobFinished(params, false)
    }, "calvotia-net-return").apply { isDaemon = true }.start()

    // We keep running after this returns, so the system must not unbind us.
    return true
  }

  /**
   * A job stopped by the system is not rescheduled.
   */
  override fun onStopJob(params: JobParameters): Boolean = false
}
