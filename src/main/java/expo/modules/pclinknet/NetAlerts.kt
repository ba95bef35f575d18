package expo.modules.pclinknet

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log

/**
 * The things PC Link tells the user about the link to their PC, in one notification:
 *
 * (1) "Only Wi-Fi is on" — the link dropped and PC Link did not move it to the
 *     internet or the relay, because the user allows Wi-Fi only.
 *
 * (2) "The connection to your PC was lost" / "No internet connection" — the link
 *     is down after having been up.
 *
 * They are shown only while the app is in the background.
 */
object NetAlerts {

  private const val TAG = "CalvotiaNet"
  private const val CHANNEL_ID = "calvotia_net_alert"
  /**
   * One id for every alert, so each post replaces whatever connection notification is already up
   * and at most one is ever shown.
   */
  private const val NOTIFICATION_ID = 51988
  private const val ACCENT = 0xFF6F95F2.toInt()
  private const val AMBER = 0xFFF5B94D.toInt()
  private const val RED = 0xFFF2555A.toInt()

  const val ACTION_SWITCH = "expo.modules.pclinknet.SWITCH_TO_INTERNET"
  const val ACTION_RECONNECT = "expo.modules.pclinknet.RECONNECT"

  // What the current notification is FOR, so an update never re-posts one that is
  // already on screen. "dropped:<reason>" / "lost" / "no_network".
  @Volatile private var shown: String? = null

  // The latest "only Wi-Fi is on" reason. While the app is in the foreground it is
  // kept here rather than posted, and shown the moment the user leaves the app.
  @Volatile private var pendingDrop: String? = null

  @Synchronized
  fun install(context: Context) {
    // Repeat calls return here, so the visibility listener is added only once. @Synchronized keeps
    // two racing first calls from both getting past the check.
    if (installed) return
    installed = true
    val app = context.applicationContext
    AppVisibility.install(app)
    AppVisibility.addListener { foreground ->
      if (foreground) {
        // The user is looking at the app: take the notification down.
        clear(app)
      } else {
        // pendingDrop is not cleared once posted, and going to the foreground clears `shown`, so
        // the same drop is shown again on every trip to the background until clearDropped runs.
        pendingDrop?.let { showDropped(app, it) }
        NetService.wake()
      }
    }
  }

  // ---- Connection lost (2) --------------------------------------------------
  //
  // Announced once per spell, only after the link has been down for LOST_AFTER_MS,
  // and only if it was ever up.

  private const val LOST_AFTER_MS = 8_000L

  @Volatile private var everUp = false
  @Volatile private var downSince = 0L

  @Synchronized
  fun trackLink(context: Context, connected: Boolean, noNetwork: Boolean, dropped: Boolean) {
    val app = context.applicationContext
    val now = SystemClock.elapsedRealtime()
    if (connected) {
      everUp = true
      downSince = 0L
      // Only the lost and no-network alerts are taken down here. An "only Wi-Fi" alert stays until
      // clearDropped or the app comes to the foreground.
      if (shown == "lost" || shown == "no_network") clear(app)
      return
    }
    // A drop returns before the down timer starts, so it never leads to a "lost" alert.
    if (dropped) return // its own notification, shown elsewhere
    // Keeps the time of the first failed report and is reset only on connect. Down at 10_000 and
    // checked at 17_000 gives 7_000, so nothing is posted; checked at 18_000, it posts.
    if (downSince == 0L) downSince = now
    // The timer keeps running while the app is in the foreground, so an outage that is already
    // long posts on the first check after the user leaves.
    if (AppVisibility.foreground || !everUp) return

    // No network at all: nothing to reconnect over, so no Reconnect button.
    if (noNetwork) {
      // Posted with no 8-second wait. Because the id is shared, it replaces a "lost" alert already
      // on screen.
      if (shown != "no_network") {
        post(
          app,
          "no_network",
          "No internet connection",
          "This phone has no Wi-Fi and no mobile data. PC Link reconnects by itself as soon as it is back online.",
          RED,
          withReconnect = false,
          withWifiOnly = false,
        )
      }
      return
    }

    // elapsedRealtime is monotonic, so a change to the wall clock cannot shorten or stretch the
    // wait.
    if (now - downSince < LOST_AFTER_MS || shown == "lost") return
    post(
      app, "lost",
      "Connection to your PC lost",
      "Your PC stopped answering. PC Link keeps trying by itself; tap Reconnect to try again now.",
      RED, withReconnect = true, withWifiOnly = false,
    )
  }

  /**
   * Errors from the notification service are swallowed, so clearing never throws.
   */
  fun clear(context: Context) {
    shown = null
    try {
      (context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)
        ?.cancel(NOTIFICATION_ID)
    } catch (_: Exception) {
    }
  }

  // ---- You only have Wi-Fi on (1) -------------------------------------------

  fun title(reason: String): String =
    "Connection dropped: Only Wi-Fi is on"

  /**
   * Only "left_wifi" has its own text. Any other reason, including an unknown one, gets the
   * unreachable-over-Wi-Fi text.
   */
  fun body(reason: String): String =
    if (reason == "left_wifi") {
      "This phone is no longer on Wi-Fi, so PC Link did not move to mobile data or the relay."
    } else {
      "Your PC can't be reached over Wi-Fi, so PC Link did not move to the internet or the relay."
    }

  /** Announce [reason] once. While the app is in the foreground it is only kept,
   *  and shown when the app goes to the background. */
  fun show(context: Context, reason: String) {
    // Remember the LATEST reason, so that when the user looks away it describes
    // what is true now.
    pendingDrop = reason
    // The reason is recorded before this check, so a drop seen in the foreground still surfaces
    // later.
    if (AppVisibility.foreground) return
    showDropped(context.applicationContext, reason)
  }

  private fun showDropped(app: Context, reason: String) {
    // The check is per reason, so a different reason replaces the notification on screen.
    if (shown == "dropped:$reason") return

    // Offers a one-tap switch to Wi-Fi plus internet.
    post(app, "dropped:$reason", title(reason), body(reason), AMBER,
      withReconnect = false, withWifiOnly = true,
    )
  }

  private fun ensureChannel(context: Context) {
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
    // An existing channel is left as is, so settings the user changed on it are kept.
    if (manager.getNotificationChannel(CHANNEL_ID) != null) return
    val channel = NotificationChannel(
      CHANNEL_ID,
      "Connection to your PC",
      NotificationManager.IMPORTANCE_DEFAULT,
    ).apply {
      description = "When the connection to your PC is lost while PC Link is in the background"
      setShowBadge(false)
    }
    manager.createNotificationChannel(channel)
  }

  private fun post(
    app: Context, key: String, title: String, text: String, color: Int,
    withReconnect: Boolean, withWifiOnly: Boolean,
  ) {
    try {
      ensureChannel(app)
      val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
      // The channel-id constructor needs Android 8.0 or later, the same as NotificationChannel.
      val builder = Notification.Builder(app, CHANNEL_ID)
        .setSmallIcon(app.calvoTiaSmallIcon(android.R.drawable.stat_notify_error))
        .setColor(color)
        .setContentTitle(title)
        .setContentText(text)
        // Shown in full when expanded, not truncated to a line.
        .setStyle(Notification.BigTextStyle().bigText(text))
        .setSubText("PC Link")
        .setShowWhen(true)
        .setAutoCancel(true)
        .setOnlyAlertOnce(true)
        .setCategory(Notification.CATEGORY_STATUS)

      // Request codes 1, 2 and 3 keep the three PendingIntents apart, so FLAG_UPDATE_CURRENT on
      // one never rewrites another.
      if (withReconnect) builder.addAction(
        Notification.Action.Builder(
          null,
          "Reconnect",
          PendingIntent.getBroadcast(
            app, 3,
            Intent(app, ReconnectReceiver::class.java)
              .setAction(ACTION_RECONNECT)
              .setPackage(app.packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
          ),
        ).build(),
      )

      if (withWifiOnly) builder.addAction(
        Notification.Action.Builder(
          null,
          "Switch to Wi-Fi plus internet",
          PendingIntent.getBroadcast(
            app, 1,
            Intent(app, ModeReceiver::class.java)
              .setAction(ACTION_SWITCH)
              .setPackage(app.packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
          ),
        ).build(),
      )

      // Tapping the body opens PC Link.
      app.packageManager.getLaunchIntentForPackage(app.packageName)
        ?.apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP }
        ?.let { open ->
          val openPi = PendingIntent.getActivity(
            app, 2, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
          )
          builder.setContentIntent(openPi)
          // The same as a visible button beside the other actions.
          builder.addAction(Notification.Action.Builder(null, "Open", openPi).build())
        }

      manager.notify(NOTIFICATION_ID, builder.build())
      // `shown` is set only after notify succeeds. After a failure the next call tries again
      // instead of treating the alert as shown.
      shown = key
    } catch (e: Exception) {
      Log.w(TAG, "could not show the connection notification: ${e.message}")
    }
  }

  fun clearDropped(context: Context) {
    pendingDrop = null
    val current = shown
    // Lost and no-network alerts are left on screen.
    if (current?.startsWith("dropped:") == true) clear(context)
  }

  @Volatile private var installed = false
}

/**
 * The small icon a notification shows in the status bar: the app's
 * `notification_icon` drawable if the build has one, otherwise [fallback].
 */
fun Context.calvoTiaSmallIcon(fallback: Int): Int {
  // getIdentifier returns 0 when the drawable does not exist.
  val baked = resources.getIdentifier("notification_icon", "drawable", packageName)
  return if (baked != 0) baked else fallback
}
