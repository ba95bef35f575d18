/*
 * Drives an Android home-screen widget whose look follows the NetBridge session, and turns widget
 * taps and system broadcasts into repaints, connects, clipboard toggles and PC controls.
 * Broadcasts arrive in onReceive: cheap cases repaint at once through redrawAll and draw, which
 * read only cached store data, while slow cases move to a background thread under goAsync.
 * refreshOne fetches a snapshot, saves it per widget id in PcWidgetStore, then paints it through
 * drawLive. followSession starts or stops live updates and the clipboard service to match the
 * session, and retireOldAlarms cancels any alarms still pending for the tick, live and idle
 * actions.
 */
package expo.modules.downloadssaver

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/**
 * PcWidgetProvider
 * ────────────────
 * Home-screen widget for the PC. What it shows follows {@link NetBridge#session}.
 *
 * Entry points: boot, package replaced, provider lifecycle, session pushes,
 * and widget taps.
 */
class PcWidgetProvider : AppWidgetProvider() {

  companion object {
    /**
     * Age limit for a cached snapshot in draw. For example, a snapshot fetched 4 s ago is shown as
     * NORMAL, but one fetched 12 s ago shows CONNECTING with step "reading".
     */
    private const val FRESH_MS = 10_000L

    const val ACTION_TICK = "expo.modules.downloadssaver.PCW_TICK"
    const val ACTION_LIVE = "expo.modules.downloadssaver.PCW_LIVE"
    const val ACTION_IDLE = "expo.modules.downloadssaver.PCW_IDLE"
    const val ACTION_SESSION = "expo.modules.downloadssaver.PCW_SESSION"

    /**
     * Returns the ids of all placed instances of this provider. The array is empty when none are
     * placed, and several callers use that to skip work.
     */
    fun widgetIds(context: Context): IntArray {
      val mgr = AppWidgetManager.getInstance(context)
      return mgr.getAppWidgetIds(ComponentName(context, PcWidgetProvider::class.java))
    }

    /**
     * Combines the per-call fields with values read fresh on each call: path key, Wi-Fi-only flag
     * and clipboard state. A null notReadyReason or connectStep becomes "" through orEmpty.
     */
    private fun uiOf(
      context: Context,
      id: Int,
      mode: PcWidgetUi.Mode,
      snap: PcSnap?,
      deviceName: String?,
      refreshing: Boolean = false,
      busyAction: String? = null,
      dropReason: String? = null,
      notReadyReason: String? = "",
      connectStep: String? = "",
      slow: Boolean = false,
    ) = PcWidgetUi(
      mode, snap, deviceName, refreshing, busyAction,
      PcWidgetStore.pathKey(context, id), NetBridge.isWifiOnly(context),
      dropReason, notReadyReason.orEmpty(), connectStep.orEmpty(), slow,
      ClipboardSync.isEnabled(context), clipNeedsApp(context),
    )

    /**
     * Uses the same test as the first branch of toggleClipboard, so the chip shows the "open the
     * app" state exactly when a tap would open the app.
     */
    private fun clipNeedsApp(context: Context) =
      ClipboardSync.isEnabled(context) && ClipboardSyncService.running &&
        LogWatch.needsApp(context)

    // ── Cancel any alarms still scheduled for the tick/live/idle broadcasts ──
    fun retireOldAlarms(context: Context) {
      try {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // FLAG_NO_CREATE makes getBroadcast return null when no matching PendingIntent exists, so
        // this never creates one. A match needs the same request code and intent, which is why
        // each action keeps its own code.
        listOf(ACTION_TICK to 7001, ACTION_LIVE to 7002, ACTION_IDLE to 7003).forEach { (a, code) ->
          val pi = PendingIntent.getBroadcast(
            context, code,
            Intent(context, PcWidgetProvider::class.java).setAction(a),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
          )
          if (pi != null) {
            // Cancels both the alarm and the PendingIntent, so a later FLAG_NO_CREATE lookup
            // returns null.
            am.cancel(pi)
            pi.cancel()
          }
        }
      } catch (_: Exception) { }
    }

    // ── Features follow the session ──
    fun followSession(context: Context, s: NetBridge.Session) {
      // Uses the application context so the services and live updates started here are not bound
      // to a receiver's context.
      val app = context.applicationContext
      if (s.connected) {
        PcWidgetLive.start(app)
        // The clipboard service is launched only when it is enabled, signed in (load is non-null)
        // and not already running, so repeated session pushes start it only once.
        if (ClipboardSync.isEnabled(app) && ClipboardSync.load(app) != null &&
          !ClipboardSyncService.running
        ) ClipboardSyncService.launch(app)
      } else {
        PcWidgetLive.stop(app)
        // The pause is skipped while a connect is still being attempted. LogWatch is stopped only
        // when the phase is exactly "off", not on every disconnect.
        if (!s.attempting && ClipboardSyncService.running) ClipboardSyncService.pause(app)
        if (s.phase == "off") LogWatch.stop()
      }
    }

    /**
     * Clipboard chip tap: opens the app when it is needed to finish or set up Clipboard Sync,
     * otherwise turns Clipboard Sync off or on.
     */
    private fun toggleClipboard(context: Context) {
      val app = context.applicationContext

      // On and running, but the app has to be opened to finish.
      if (ClipboardSync.isEnabled(app) && ClipboardSyncService.running &&
        LogWatch.needsApp(app)
      ) {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
          ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        if (intent != null) {
          try {
            app.startActivity(intent)
            return
          } catch (_: Exception) {
            toast(app, "Open PC Link to finish turning on Clipboard Sync")
            return
          }
        }
        // When there is no launch intent, this returns without a toast.
        return
      }

      // Off.
      if (ClipboardSync.isEnabled(app)) {
        ClipboardSyncService.stop(app)
        toast(app, "Clipboard Sync is off")
        return
      }

      // Signed in: turn it on; the service starts once connected.
      if (ClipboardSync.load(app) != null) {
        ClipboardSync.setEnabled(app, true)
        // The service starts now only if connected. Otherwise followSession launches it on the
        // next connected session.
        if (NetBridge.session(app).connected) ClipboardSyncService.launch(app)
        toast(
          app,
          if (NetBridge.session(app).connected) "Clipboard Sync is on"
          else "Clipboard Sync is on. It starts when connected.",
        )
        return
      }

      // Not signed in yet: note the pending setup and open the app.
      PcWidgetStore.setPending(app, "clipboard", "")
      val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
      if (intent != null) {
        try {
          app.startActivity(intent)
          return
        } catch (_: Exception) {
          toast(app, "Open PC Link to set up Clipboard Sync")
          return
        }
      }
    }

    /**
     * Runs the block on a plain new thread and swallows its exceptions. Receivers that need the
     * work to finish pair this with goAsync.
     */
    private fun runInBackground(block: () -> Unit) {
      Thread {
        try {
          block()
        } catch (_: Exception) { }
      }.start()
    }

    /**
     * Posts the toast to the main looper because most callers run on background threads.
     */
    private fun toast(context: Context, text: String) {
      Handler(Looper.getMainLooper()).post {
        Toast.makeText(context.applicationContext, text, Toast.LENGTH_SHORT).show()
      }
    }

    // ── Repaint from cached state (no network calls) ───────────
    fun draw(context: Context, mgr: AppWidgetManager, id: Int, s: NetBridge.Session = NetBridge.session(context)) {
      // A widget with no server config always shows NOT_SETUP, whatever the session.
      val cfg = PcWidgetStore.serverFor(context, id)
      if (cfg == null) {
        push(context, mgr, id, uiOf(context, id, PcWidgetUi.Mode.NOT_SETUP, null, null))
        return
      }
      val snap = PcWidgetStore.snap(context, id)
      // Order matters: "off" wins over everything, then connected, then attempting. For example, a
      // connected session with a snapshot 3 s old gives NORMAL. An attempting session in phase
      // "reconnecting" gives CONNECTING with slow set.
      val ui = when {
        s.phase == "off" ->
          uiOf(context, id, PcWidgetUi.Mode.OFF, snap, cfg.name)
        s.connected -> {
          if (snap != null && System.currentTimeMillis() - snap.fetchedAt < FRESH_MS) {
            uiOf(context, id, PcWidgetUi.Mode.NORMAL, snap, cfg.name)
          } else {
            // Snapshot missing or stale: show "reading" until a fresh one arrives.
            uiOf(context, id, PcWidgetUi.Mode.CONNECTING, null, cfg.name, connectStep = "reading")
          }
        }
        s.attempting -> uiOf(
          context, id, PcWidgetUi.Mode.CONNECTING, null, cfg.name,
          connectStep = s.step, slow = s.phase == "reconnecting",
        )
        // Uses "left_wifi" as the drop reason when NetBridge offers no quick reason.
        s.reason == "wifi_only" ->
          uiOf(context, id, PcWidgetUi.Mode.DROPPED, null, cfg.name, dropReason = NetBridge.quickDropReason(context) ?: "left_wifi")
        else ->
          uiOf(context, id, PcWidgetUi.Mode.OFFLINE, null, cfg.name, notReadyReason = s.reason)
      }
      push(context, mgr, id, ui)
    }

    /**
     * Falls back to draw if the session dropped since the fetch. Returns without painting if the
     * widget has lost its server config.
     */
    fun drawLive(context: Context, mgr: AppWidgetManager, id: Int, snap: PcSnap) {
      if (!NetBridge.session(context).connected) { draw(context, mgr, id); return }
      val cfg = PcWidgetStore.serverFor(context, id) ?: return
      push(context, mgr, id, uiOf(context, id, PcWidgetUi.Mode.NORMAL, snap, cfg.name))
    }

    /**
     * The same session object goes to every draw, so all widgets show one consistent state.
     */
    fun redrawAll(context: Context, s: NetBridge.Session = NetBridge.session(context)) {
      val mgr = AppWidgetManager.getInstance(context)
      for (id in widgetIds(context)) draw(context, mgr, id, s)
    }

    private fun refreshAllAsync(context: Context) {
      runInBackground { refreshAll(context) }
    }

    // ── Blocking fetch (background threads only) ───────────────
    fun refreshAll(context: Context) {
      val mgr = AppWidgetManager.getInstance(context)
      for (id in widgetIds(context)) refreshOne(context, mgr, id)
    }

    /**
     * Repaints every widget from the session, then fetches a live snapshot in the background
     * if connected. `force` is not used.
     */
    fun requestRefreshAll(context: Context, force: Boolean = true) {
      // Skips all work when no widget is placed.
      if (widgetIds(context).isEmpty()) return
      redrawAll(context)
      if (NetBridge.session(context).connected) refreshAllAsync(context)
    }

    /**
     * Returns true only after a successful fetch. The snapshot and path key are stored before
     * drawLive, so a later draw from cache finds them. A failed fetch only calls doubt and leaves
     * the widget as last drawn.
     */
    fun refreshOne(context: Context, mgr: AppWidgetManager, id: Int): Boolean {
      PcWidgetApi.appContext = context.applicationContext
      val cfg = PcWidgetStore.serverFor(context, id) ?: run { draw(context, mgr, id); return false }
      if (!NetBridge.session(context).connected) { draw(context, mgr, id); return false }
      return try {
        val snap = PcWidgetApi.fetch(cfg, PcWidgetStore.deviceId(context))
        PcWidgetStore.putSnap(context, id, snap)
        PcWidgetStore.putPathKey(context, id, NetBridge.pathKey(context, cfg.peer))
        // Reports the successful round trip to NetBridge, as the counterpart of doubt in the
        // failure path.
        NetBridge.proof()
        drawLive(context, mgr, id, snap)
        true
      } catch (_: Exception) {
        NetBridge.doubt(context)
        false
      }
    }

    /**
     * Ignores refreshing and repaints from cache.
     */
    fun renderCached(context: Context, mgr: AppWidgetManager, id: Int, refreshing: Boolean) {
      draw(context, mgr, id)
    }

    /**
     * Schedules nothing. It only cancels old alarms.
     */
    fun scheduleIdleRefresh(context: Context) {
      retireOldAlarms(context)
    }

    /**
     * Builds the views for the widget's current size in dp. Update failures are swallowed so one
     * bad widget does not stop a loop over all of them.
     */
    internal fun push(context: Context, mgr: AppWidgetManager, id: Int, ui: PcWidgetUi) {
      val (cols, rows) = PcWidgetRender.sizeDp(mgr, id)
      try {
        mgr.updateAppWidget(id, PcWidgetRender.build(context, id, ui, cols, rows))
      } catch (_: Exception) { }
    }
  }

  override fun onUpdate(context: Context, mgr: AppWidgetManager, ids: IntArray) {
    // Clears stray alarms, repaints the ids given, then lines up live updates and clipboard with
    // the session.
    retireOldAlarms(context)
    for (id in ids) draw(context, mgr, id)
    followSession(context, NetBridge.session(context))
  }

  override fun onEnabled(context: Context) {
    retireOldAlarms(context)
    followSession(context, NetBridge.session(context))
  }

  override fun onDisabled(context: Context) {
    retireOldAlarms(context)
    PcWidgetLive.stop(context)
  }

  override fun onDeleted(context: Context, ids: IntArray) {
    // Drops the stored config and data of each removed widget.
    for (id in ids) PcWidgetStore.forget(context, id)
  }

  override fun onAppWidgetOptionsChanged(
    context: Context, mgr: AppWidgetManager, id: Int, newOptions: Bundle?,
  ) = draw(context, mgr, id)

  override fun onReceive(context: Context, intent: Intent) {
    val action = intent.action
    // Stays INVALID_APPWIDGET_ID when the intent carries no widget id. Only the PC control actions
    // check for that.
    val id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)

    // Intents without an action go straight to the framework's default dispatch.
    if (action == null) {
      super.onReceive(context, intent)
      return
    }

    when (action) {
      // Session push: repaint and let features follow it.
      ACTION_SESSION -> {
        // Uses the session sent in the broadcast, or reads the current one when the extra is
        // missing or does not parse.
        val s = NetBridge.Session.parse(intent.getStringExtra("session")) ?: NetBridge.session(context)
        redrawAll(context, s)
        followSession(context, s)
        return
      }
      // These three actions now only cancel their alarms, so a leftover alarm firing once cannot
      // fire again.
      ACTION_LIVE -> { retireOldAlarms(context); return }
      ACTION_IDLE -> { retireOldAlarms(context); return }
      ACTION_TICK -> { retireOldAlarms(context); return }

      "expo.modules.downloadssaver.PCW_MODE_CHANGED" -> {
        redrawAll(context, NetBridge.session(context))
        return
      }

      Intent.ACTION_BOOT_COMPLETED,
      Intent.ACTION_MY_PACKAGE_REPLACED -> {
        retireOldAlarms(context)
        // A repaint after boot or update runs only when widgets are placed.
        if (widgetIds(context).isNotEmpty()) redrawAll(context, NetBridge.session(context))
        return
      }

      // Refresh tap: fetch if connected, otherwise connect unless already trying.
      "expo.modules.downloadssaver.PCW_REFRESH" -> {
        val s = NetBridge.session(context)
        when {
          s.connected -> {
            PcWidgetLive.start(context)
            refreshAllAsync(context)
          }
          // When the session is attempting, neither branch matches, so the tap does nothing.
          !s.attempting -> NetBridge.connect(context, "widget")
          // Already trying: nothing to do.
        }
        return
      }

      // Connect tap: turn the master switch on first, otherwise connect.
      "expo.modules.downloadssaver.PCW_CONNECT" -> {
        // goAsync keeps the broadcast alive past onReceive. finish runs in finally, even though
        // runInBackground would swallow an exception.
        val pending = goAsync()
        runInBackground {
          try {
            if (!NetBridge.masterOn(context)) NetBridge.setMasterOn(context)
            else NetBridge.connect(context, "widget")
          } finally {
            pending.finish()
          }
        }
        return
      }

      "expo.modules.downloadssaver.PCW_CLIP" -> {
        toggleClipboard(context)
        redrawAll(context, NetBridge.session(context))
        return
      }

      // SWITCH clears Wi-Fi only and connects; MODE toggles Wi-Fi only.
      "expo.modules.downloadssaver.PCW_SWITCH",
      "expo.modules.downloadssaver.PCW_MODE" -> {
        val pending = goAsync()
        runInBackground {
          try {
            // SWITCH always sets Wi-Fi only to false. MODE flips it, so with Wi-Fi only on, MODE
            // gives false, and with it off, MODE gives true.
            val next = action != "expo.modules.downloadssaver.PCW_SWITCH" && !NetBridge.isWifiOnly(context)
            NetBridge.setWifiOnly(context, next)
            if (action == "expo.modules.downloadssaver.PCW_SWITCH" && !NetBridge.session(context).connected) {
              NetBridge.connect(context, "widget")
            }
            redrawAll(context, NetBridge.session(context))
          } finally {
            pending.finish()
          }
        }
        return
      }

      // PC controls on a specific widget.
      "expo.modules.downloadssaver.PCW_LOCK",
      "expo.modules.downloadssaver.PCW_DISPLAY",
      "expo.modules.downloadssaver.PCW_AWAKE" -> {
        // These controls act on one widget's server, so an intent without a widget id is dropped.
        if (id == AppWidgetManager.INVALID_APPWIDGET_ID) return
        // A missing "on" extra means false. lock ignores it.
        val turnOn = intent.getBooleanExtra("on", false)
        val pending = goAsync()
        runInBackground {
          try { act(context, id, action, turnOn) } finally { pending.finish() }
        }
        return
      }
    }

    super.onReceive(context, intent)
  }

  /**
   * Runs on a background thread. It shows a busy state, sends the command, reports errors by
   * toast, then makes sure the widget gets a fresh picture.
   */
  private fun act(context: Context, id: Int, actionName: String, on: Boolean) {
    PcWidgetApi.appContext = context.applicationContext
    val mgr = AppWidgetManager.getInstance(context)
    val cfg = PcWidgetStore.serverFor(context, id) ?: return

    if (!NetBridge.session(context).connected) {
      // When not connected, the tap only starts a connect and sends no command.
      NetBridge.connect(context, "widget")
      return
    }

    val pending = (if (actionName == "expo.modules.downloadssaver.PCW_LOCK") "lock" else if (actionName == "expo.modules.downloadssaver.PCW_DISPLAY") "display" else "awake")
    // Repaints at once with the cached snapshot and the busy label, before the blocking network
    // call.
    push(context, mgr, id, uiOf(context, id, PcWidgetUi.Mode.NORMAL, PcWidgetStore.snap(context, id), cfg.name, busyAction = pending))
    // Timestamp taken before the command, to tell later whether a live picture arrived after it.
    val before = PcWidgetLive.lastPictureAt()
    try {
      when (actionName) {
        "expo.modules.downloadssaver.PCW_LOCK" -> PcWidgetApi.lock(cfg)
        "expo.modules.downloadssaver.PCW_DISPLAY" -> PcWidgetApi.setDisplay(cfg, on)
        else -> PcWidgetApi.setKeepAwake(cfg, on)
      }
    } catch (e: PcWidgetApi.ApiException) {
      // Status 0 and any non-API exception both mean the PC could not be reached. Only those cases
      // call doubt. Other codes get their own message or the exception text.
      val msg = when (e.status) {
        404 -> "Pair this phone in PC Link first"
        403 -> "That control isn't available right now"
        429 -> "Just done. Try again in a moment."
        0 -> "Couldn't reach your PC"
        else -> e.message ?: "Couldn't do that"
      }
      toast(context, msg)
      if (e.status == 0) NetBridge.doubt(context)
    } catch (_: Exception) {
      toast(context, "Couldn't reach your PC")
      NetBridge.doubt(context)
    }

    // If no live picture arrived in the meantime, fetch one.
    Thread.sleep(1_200)
    if (PcWidgetLive.lastPictureAt() <= before) refreshOne(context, mgr, id)
  }
}
