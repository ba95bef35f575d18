package expo.modules.pclinknet

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

/**
 * The running-app notification, held by a foreground service while a session runs. It follows
 * the session: each frame of the link goes to [NetAlerts.trackLink] (and the current one again when
 * the app leaves the foreground, or [RECHECK_MS] after a frame while the link is down, so a round
 * that ends early still gets its "lost" alert), a stop for want of a network waits for one through
 * [NetRescue], and the screen coming on is told to [PcSession]. The text is the app's fresh link
 * sentence ([NetEngine.freshLinkText]) when it has one: posted when the app says it, and again when
 * it goes stale.
 */
class NetService : Service() {

  companion object {
    private const val TAG = "CalvotiaNet"
    private const val CHANNEL_ID = "calvotia_net_running"
    private const val NOTIFICATION_ID = 51987
    private const val ACCENT = 0xFF6F95F2.toInt()

    @Volatile private var instance: NetService? = null
    @Volatile private var started = false
    @Volatile private var text = "Connecting to your PC…"
    @Volatile private var installed = false
    @Volatile private var appContext: Context? = null
    // NetAlerts posts "lost" once the link has been down this long.
    private const val RECHECK_MS = 8_000L
    // NetEngine.freshLinkText drops the app's sentence this long after it was said.
    private const val STALE_MS = 20_000L
    private val main by lazy { Handler(Looper.getMainLooper()) }
    // Puts the service's own text back once the app's sentence is stale.
    private val repost = Runnable { appContext?.let { if (started) post(it) } }

    fun start(context: Context) {
      val app = context.applicationContext
      install(app)
      if (started) return
      started = true
      try {
        app.startForegroundService(Intent(app, NetService::class.java))
      } catch (e: Exception) {
        Log.w(TAG, "could not start the link service: ${e.message}")
      }
      post(app)
    }

    fun showText(context: Context, value: String) {
      text = value
      if (started) post(context.applicationContext)
    }

    /** The app reported its link state: its sentence is shown now, and the service's text once it is stale. */
    fun linkSaid(context: Context) {
      if (!started) return
      post(context.applicationContext)
      main.removeCallbacks(repost)
      main.postDelayed(repost, STALE_MS)
    }

    fun stop(context: Context) {
      val app = context.applicationContext
      if (!started && instance == null) return
      started = false
      try { app.stopService(Intent(app, NetService::class.java)) } catch (_: Exception) {}
      (app.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.cancel(NOTIFICATION_ID)
    }

    /** The app went to the background: a running service shows its notification again. */
    fun wake() {
      appContext?.let { recheck(it) }
      instance?.let { if (started) post(it.applicationContext) }
    }

    /**
     * Frames of the link: the session trying, connected, or stopped for want of a network, a path
     * or the PC. A session turned off, or stopped by the app itself (its own stop, signed_out,
     * not_paired), is no lost link.
     */
    private fun isLink(s: PcSession.Snap) = s.phase != PcSession.Phase.OFF &&
      (s.phase != PcSession.Phase.STOPPED || s.reason in setOf("no_network", "wifi_only", "pc_offline", "unreachable"))

    private fun track(app: Context, s: PcSession.Snap) {
      if (isLink(s)) NetAlerts.trackLink(
        app,
        connected = s.phase == PcSession.Phase.CONNECTED,
        noNetwork = s.reason == "no_network" || s.step == "waiting_network",
        dropped = s.reason == "wifi_only",
      )
    }

    /** The session's current frame to the alerts again. */
    private fun recheck(app: Context) = track(app, PcSession.snapshot(app))

    @Synchronized
    private fun install(app: Context) {
      if (installed) return
      installed = true
      appContext = app
      NetAlerts.install(app)
      val again = Runnable { recheck(app) }
      PcSession.addListener { s ->
        track(app, s)
        main.removeCallbacks(again)
        if (s.phase != PcSession.Phase.CONNECTED) main.postDelayed(again, RECHECK_MS)
        if (s.phase == PcSession.Phase.STOPPED && s.reason == "no_network") {
          NetRescue.waitForNetwork(app, unmetered = NetPrefs.isWifiOnly(app))
        }
      }
      val screen = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) = PcSession.screenOn(app)
      }
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          app.registerReceiver(screen, IntentFilter(Intent.ACTION_SCREEN_ON), Context.RECEIVER_NOT_EXPORTED)
        } else {
          app.registerReceiver(screen, IntentFilter(Intent.ACTION_SCREEN_ON))
        }
      } catch (e: Exception) {
        Log.w(TAG, "could not watch the screen: ${e.message}")
      }
    }

    private fun post(app: Context) {
      try {
        (app.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)
          ?.notify(NOTIFICATION_ID, build(app))
      } catch (e: Exception) {
        Log.w(TAG, "could not show the link notification: ${e.message}")
      }
    }

    private fun build(app: Context): Notification {
      val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      if (manager.getNotificationChannel(CHANNEL_ID) == null) {
        manager.createNotificationChannel(
          NotificationChannel(CHANNEL_ID, "Link to your PC", NotificationManager.IMPORTANCE_LOW)
            .apply { setShowBadge(false) },
        )
      }
      val builder = Notification.Builder(app, CHANNEL_ID)
        .setSmallIcon(app.calvoTiaSmallIcon(android.R.drawable.stat_notify_sync))
        .setColor(ACCENT)
        .setContentTitle("PC Link")
        .setContentText(NetEngine.freshLinkText() ?: text)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setShowWhen(false)
        .setCategory(Notification.CATEGORY_SERVICE)
      app.packageManager.getLaunchIntentForPackage(app.packageName)?.let { open ->
        open.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        builder.setContentIntent(PendingIntent.getActivity(app, 4, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
      }
      return builder.build()
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    instance = this
    try {
      startForeground(NOTIFICATION_ID, build(applicationContext), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
    } catch (e: Exception) {
      // The notification stays a plain one; the session runs on regardless.
      Log.w(TAG, "could not enter the foreground: ${e.message}")
    }
    if (!started) stopSelf()
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    if (instance === this) instance = null
    super.onDestroy()
  }
}
