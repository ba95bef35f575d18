/*
 * Keeps PC widgets showing a desktop's live status by running one background thread that reads a
 * server-sent event stream and redraws matching widgets on each "snap" event. start registers a
 * screen receiver and opens the thread if the screen is on. Screen-off closes the connection and
 * interrupts the thread, and screen-on reopens it while wanted is true. The thread repeats stream,
 * wait and retry until wanted clears, the screen goes off, the session drops or four attempts fail
 * in a row. The volatile fields are written on the stream thread and read or cleared from the
 * receiver and callers.
 */
package expo.modules.downloadssaver

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.PowerManager
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets
import org.json.JSONObject

/**
 * Live updates for the PC widget over a long-lived HTTP event stream.
 *
 * Runs only while at least one widget exists and the screen is on; it is
 * closed when the screen goes off and a dropped stream reconnects.
 */
internal object PcWidgetLive {
  private const val TAG = "PcWidgetLive"
  /**
   * Interval passed to PcWidgetApi.liveUrl when building the stream address.
   */
  private const val EVERY_SEC = 3

  @Volatile private var thread: Thread? = null
  @Volatile private var conn: HttpURLConnection? = null
  /**
   * Wall-clock millis of the last parsed snap, or 0 when none has arrived since stop.
   */
  @Volatile private var lastPictureAt = 0L
  /**
   * The outer loop, the read loop and the screen-on receiver all check this, so clearing it ends
   * streaming even if an interrupt is missed.
   */
  @Volatile internal var wanted = false
  private var screenReceiver: BroadcastReceiver? = null

  fun lastPictureAt(): Long = lastPictureAt

  @Synchronized
  fun start(context: Context) {
    val app = context.applicationContext
    // With no widgets placed, nothing is registered or started.
    if (PcWidgetProvider.widgetIds(app).isEmpty()) return
    wanted = true
    watchScreen(app)
    // If the screen is off now, a later SCREEN_ON or USER_PRESENT broadcast opens the thread
    // instead.
    if (screenOn(app)) open(app)
  }

  @Synchronized
  fun stop(context: Context) {
    wanted = false
    close()
    unwatchScreen(context.applicationContext)
    lastPictureAt = 0L
  }

  /**
   * If the power service lookup fails, the screen counts as on so streaming is not blocked.
   */
  private fun screenOn(app: Context): Boolean = try {
    (app.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive
  } catch (_: Exception) {
    true
  }

  private fun watchScreen(app: Context) {
    // Repeated start calls must not register a second receiver.
    if (screenReceiver != null) return
    val receiver = object : BroadcastReceiver() {
      override fun onReceive(c: Context, i: Intent?) {
        when (i?.action) {
          Intent.ACTION_SCREEN_OFF -> close()
          Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT ->
            if (wanted) open(app)
        }
      }
    }
    try {
      val filter = IntentFilter().apply {
        addAction(Intent.ACTION_SCREEN_OFF)
        addAction(Intent.ACTION_SCREEN_ON)
        addAction(Intent.ACTION_USER_PRESENT)
      }
      // Manifest receivers cannot hear SCREEN_OFF on modern Android, so this one
      // is registered at runtime.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
      } else {
        app.registerReceiver(receiver, filter)
      }
      // Stored only after a successful register, so unwatchScreen never unregisters something that
      // was not registered.
      screenReceiver = receiver
    } catch (e: Exception) {
      Log.w(TAG, "could not watch the screen: ${e.message}")
    }
  }

  private fun unwatchScreen(app: Context) {
    try {
      screenReceiver?.let { app.unregisterReceiver(it) }
    } catch (_: Exception) {
    }
    screenReceiver = null
  }

  @Synchronized
  internal fun open(app: Context) {
    // Only one live thread at a time; opening while it runs does nothing.
    if (thread?.isAlive == true) return
    val t = Thread({ loop(app) }, "pcw-live")
    t.isDaemon = true
    thread = t
    t.start()
  }

  /**
   * Disconnecting unblocks a readLine in progress, because interrupting alone does not stop
   * blocking socket I/O.
   */
  internal fun close() {
    try {
      conn?.disconnect()
    } catch (_: Exception) {
    }
    conn = null
    thread?.interrupt()
    thread = null
  }

  private fun loop(app: Context) {
    PcWidgetApi.appContext = app
    var failures = 0
    // The session, screen and wanted checks are repeated on every retry, so the loop stops by
    // itself once any of them fails.
    while (wanted && screenOn(app) && NetBridge.session(app).connected &&
      !Thread.currentThread().isInterrupted
    ) {
      // Only the first widget's desktop is streamed; onPicture then updates just the widgets bound
      // to that desktop.
      val widget = PcWidgetProvider.widgetIds(app).firstOrNull() ?: return
      val server = PcWidgetStore.serverFor(app, widget) ?: return
      val streamed = try {
        stream(app, server)
      } catch (_: InterruptedException) {
        return
      } catch (_: Exception) {
        false
      }
      // Checked again before sleeping so that a stop or screen-off does not lead to a wait and a
      // retry.
      if (!wanted || !screenOn(app)) return
      // Example: three failed connects give failures 1, 2 and 3, with waits of 800, 2500 and 2500
      // ms; any attempt that delivered a snap resets the count to 0.
      if (streamed) failures = 0 else failures++
      NetBridge.doubt(app)
      // Wait longer after repeated failures and give up after four in a row.
      val wait = if (failures <= 1) 800L else 2500L
      try {
        Thread.sleep(wait)
      } catch (_: InterruptedException) {
        return
      }
      // Checked after the sleep, so the fourth failure still waits 2500 ms before the thread ends.
      if (failures >= 4) return
    }
  }

  private fun stream(app: Context, server: WidgetServer): Boolean {
    val url = PcWidgetApi.liveUrl(
      server, PcWidgetStore.deviceId(app), EVERY_SEC
    ) ?: return false
    val c = URL(url).openConnection() as HttpURLConnection
    // Published so that close() on another thread can disconnect this request.
    conn = c
    try {
      c.connectTimeout = 4000
      // If no line arrives within 8 s, readLine throws, and loop counts the whole attempt as
      // failed even if snaps were drawn earlier.
      c.readTimeout = 8000
      c.useCaches = false
      for ((k, v) in PcWidgetApi.authHeaders(server)) c.setRequestProperty(k, v)
      c.setRequestProperty("Accept", "text/event-stream")
      // Any status other than 200 counts as a failed attempt.
      if (c.responseCode != HttpURLConnection.HTTP_OK) return false
      val reader = BufferedReader(InputStreamReader(c.inputStream, Charsets.UTF_8), 16384)
      var event = ""
      var data = ""
      var anything = false
      // Ends when wanted clears or the server closes the stream, where readLine returns null.
      while (wanted) {
        val line = reader.readLine() ?: break
        when {
          line.isEmpty() -> {
            // A blank line ends one event.
            if (event == "snap" && data.isNotEmpty()) {
              if (onPicture(app, server, data)) anything = true
            }
            event = ""
            data = ""
          }
          line.startsWith(":") -> Unit // comment line
          // substring drops the field name, and trim removes the optional space after the colon.
          line.startsWith("event:") -> event = line.substring(6).trim()
          // Each data line replaces the previous one, so only the last data line of an event is
          // kept.
          line.startsWith("data:") -> data = line.substring(5).trim()
        }
      }
      // True only if at least one snap was parsed and drawn during this connection.
      return anything
    } finally {
      try {
        c.disconnect()
      } catch (_: Exception) {
      }
      // Cleared only if still this request, since close() or a newer stream may have replaced it.
      if (conn === c) conn = null
    }
  }

  private fun onPicture(app: Context, server: WidgetServer, data: String): Boolean {
    return try {
      val root = JSONObject(data)
      // Events without a status object are ignored and do not count as a picture.
      val hw = root.optJSONObject("status") ?: return false
      val snap = PcWidgetApi.parseSnap(server, hw, root.optJSONObject("system"), -1)
      // Stamped before drawing, so lastPictureAt() moves forward even when no widget is bound to
      // this desktop.
      lastPictureAt = System.currentTimeMillis()
      NetBridge.proof()
      val manager = AppWidgetManager.getInstance(app)
      for (id in PcWidgetProvider.widgetIds(app)) {
        // Only widgets watching this desktop get its picture.
        if (PcWidgetStore.serverFor(app, id)?.id != server.id) continue
        PcWidgetStore.putSnap(app, id, snap)
        PcWidgetProvider.drawLive(app, manager, id, snap)
      }
      true
    } catch (_: Exception) {
      false
    }
  }

}
