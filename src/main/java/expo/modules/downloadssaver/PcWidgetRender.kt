/*
 * Turns a PcWidgetUi state into RemoteViews for one home-screen widget. `build` picks the full or
 * compact layout from the widget's size in cells, fills the shared header, then hands off to
 * `normal`, which shows a PC snapshot with its controls, or to `message`, which shows a status
 * card with at most one action button. Every tap is a PendingIntent: `broadcast` targets
 * PcWidgetProvider with an action prefixed by the package name, while `launch` opens
 * PcWidgetLaunchActivity. Request codes are derived from the widget id so the intents of different
 * widgets stay apart.
 */
package expo.modules.downloadssaver

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews

/** Draws one widget from a [PcWidgetUi]: the compact or full layout, with its taps. */
internal object PcWidgetRender {
  /**
   * A snapshot older than this shows the stale dot in `normal`.
   */
  private const val STALE_MS = 15_000L

  /** The widget's size in cells (cols, rows), from its options; 4 × 3, its declared size, when none are given. */
  fun sizeDp(mgr: AppWidgetManager, id: Int): Pair<Int, Int> {
    val o = mgr.getAppWidgetOptions(id)
    val w = o?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) ?: 0
    val h = o?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT) ?: 0
    // Missing options or zero sizes fall back to 4 × 3. For example, a minimum of 250 × 180 dp
    // gives (280 / 70, 210 / 70) = 4 × 3, and 20 dp gives 50 / 70 = 0, raised to 1 by maxOf.
    if (w <= 0 || h <= 0) return 4 to 3
    // A launcher cell is about 70 dp less 30 dp of padding.
    return maxOf(1, (w + 30) / 70) to maxOf(1, (h + 30) / 70)
  }

  fun build(context: Context, id: Int, ui: PcWidgetUi, cols: Int, rows: Int): RemoteViews {
    // The full layout has room for every part from 4 × 3 cells on.
    val full = cols >= 4 && rows >= 3
    // For example, 4 × 2 cells or 3 × 5 cells both get the compact layout.
    val v = RemoteViews(context.packageName, if (full) R.layout.pcw_full else R.layout.pcw_compact)
    // The snapshot's name wins, then the saved server name, then a fixed label.
    v.setTextViewText(R.id.pcw_name, ui.snap?.name ?: ui.serverName ?: "Your PC")
    // While refreshing, the spinner shows and the refresh icon is hidden, so the spinner takes its
    // place; the spinner also shows while connecting.
    v.setViewVisibility(R.id.pcw_spin, if (ui.refreshing || ui.mode == PcWidgetUi.Mode.CONNECTING) View.VISIBLE else View.GONE)
    v.setViewVisibility(R.id.pcw_refresh, if (ui.refreshing) View.GONE else View.VISIBLE)
    // The icon sits inside the wrap, so one tap target serves both.
    v.setOnClickPendingIntent(R.id.pcw_refresh_wrap, broadcast(context, id, "PCW_REFRESH"))
    // NORMAL mode without a snapshot falls through to `message`, where the `else` branches show it
    // as Offline / Not connected.
    if (ui.mode == PcWidgetUi.Mode.NORMAL && ui.snap != null) normal(context, id, v, ui, ui.snap) else message(context, id, v, ui)
    return v
  }

  /**
   * The status card hides the body and every part that only a snapshot fills, then chooses the
   * pill, icon, texts and button by mode.
   */
  private fun message(context: Context, id: Int, v: RemoteViews, ui: PcWidgetUi) {
    v.setViewVisibility(R.id.pcw_body, View.GONE)
    v.setViewVisibility(R.id.pcw_msg, View.VISIBLE)
    v.setViewVisibility(R.id.pcw_msg_title, View.VISIBLE)
    v.setViewVisibility(R.id.pcw_stale_dot, View.GONE)
    v.setViewVisibility(R.id.pcw_path_row, View.GONE)
    v.setViewVisibility(R.id.pcw_mode, View.GONE)
    var hint = ""
    // The `else` covers OFFLINE and any other mode that reaches here, NORMAL without a snapshot
    // included.
    val (pill, pillBg) = when (ui.mode) {
      PcWidgetUi.Mode.NOT_SETUP -> "Not paired" to R.drawable.pcw_pill_mut
      PcWidgetUi.Mode.OFF -> "Off" to R.drawable.pcw_pill_mut
      PcWidgetUi.Mode.DROPPED -> "Dropped" to R.drawable.pcw_pill_warn
      PcWidgetUi.Mode.CONNECTING -> "Connecting" to R.drawable.pcw_pill_warn
      else -> "Offline" to R.drawable.pcw_pill_bad
    }
    val (icon, title, sub) = when (ui.mode) {
      PcWidgetUi.Mode.NOT_SETUP -> Triple(R.drawable.pcw_ic_desk, "Pair this phone with your PC", "Open PC Link to pair")
      PcWidgetUi.Mode.OFF -> Triple(R.drawable.pcw_ic_off, "PC Link is off", "Turn it on to reach your PC")
      PcWidgetUi.Mode.DROPPED -> Triple(R.drawable.pcw_ic_wifi, "Dropped: Only Wi-Fi is on", dropText(ui.drop))
      PcWidgetUi.Mode.CONNECTING ->
        Triple(R.drawable.pcw_ic_refresh, if (ui.reconnect) "Reconnecting…" else "Connecting…", stepText(ui.step))
      else -> Triple(reasonIcon(ui.reason), "Not connected", reasonText(ui.reason))
    }
    v.setTextViewText(R.id.pcw_pill, pill)
    v.setInt(R.id.pcw_pill, "setBackgroundResource", pillBg)
    v.setImageViewResource(R.id.pcw_msg_icon, icon)
    v.setImageViewResource(R.id.pcw_tile_icon, icon)
    v.setTextViewText(R.id.pcw_msg_title, title)
    v.setTextViewText(R.id.pcw_msg_sub, sub)
    // Only NOT_SETUP, OFF, OFFLINE and DROPPED get a button; DROPPED also shows the Wi-Fi-only
    // switch. Every other mode has no button and gets a hint only while reconnecting.
    val button: Pair<String, PendingIntent>? = when (ui.mode) {
      PcWidgetUi.Mode.NOT_SETUP -> "Pair" to launch(context, id, "pair")
      PcWidgetUi.Mode.OFF -> "Turn on" to broadcast(context, id, "PCW_CONNECT")
      PcWidgetUi.Mode.OFFLINE -> "Connect" to broadcast(context, id, "PCW_CONNECT")
      PcWidgetUi.Mode.DROPPED -> {
        mode(context, id, v, ui)
        "Switch to Wi-Fi plus internet" to broadcast(context, id, "PCW_SWITCH")
      }
      else -> { if (ui.reconnect) hint = "This is taking longer than usual"; null }
    }
    v.setTextViewText(R.id.pcw_msg_hint, hint)
    // An empty hint is hidden rather than shown as a blank line.
    v.setViewVisibility(R.id.pcw_msg_hint, if (hint.isEmpty()) View.GONE else View.VISIBLE)
    v.setViewVisibility(R.id.pcw_msg_btn, if (button == null) View.GONE else View.VISIBLE)
    if (button != null) {
      v.setTextViewText(R.id.pcw_msg_btn, button.first)
      v.setOnClickPendingIntent(R.id.pcw_msg_btn, button.second)
      // The tile gets the same intent as the button, so a tap on either does the same thing; with
      // no button, neither click is set here.
      v.setOnClickPendingIntent(R.id.pcw_tile, button.second)
    }
  }

  /**
   * Fills the online view from snapshot `s`: pill, path, gauges, battery, lock, display,
   * keep-awake, remote and Clipboard Sync controls, and the footer.
   */
  private fun normal(context: Context, id: Int, v: RemoteViews, ui: PcWidgetUi, s: PcSnap) {
    v.setViewVisibility(R.id.pcw_msg, View.GONE)
    v.setViewVisibility(R.id.pcw_msg_title, View.GONE)
    v.setViewVisibility(R.id.pcw_body, View.VISIBLE)
    mode(context, id, v, ui)
    // `locked` is nullable; only true shows Locked, so null counts as Online.
    v.setTextViewText(R.id.pcw_pill, if (s.locked == true) "Locked" else "Online")
    v.setInt(R.id.pcw_pill, "setBackgroundResource", if (s.locked == true) R.drawable.pcw_pill_warn else R.drawable.pcw_pill_ok)
    // Only an explicit false picks the plain desk icon; null or true gets the filled one.
    v.setImageViewResource(R.id.pcw_tile_icon, if (s.displayOn == false) R.drawable.pcw_ic_desk else R.drawable.pcw_ic_deskf)
    // For example, a snapshot fetched 20,000 ms ago is past the 15,000 ms limit and shows the dot.
    val stale = System.currentTimeMillis() - s.fetchedAt > STALE_MS
    v.setViewVisibility(R.id.pcw_stale_dot, if (stale) View.VISIBLE else View.GONE)

    // An unknown or missing path key hides the whole path row.
    val path = when (ui.pathKey) {
      "wifi" -> R.drawable.pcw_ic_wifi to "Wi-Fi"
      "lan" -> R.drawable.pcw_ic_lan to "Home network"
      "direct" -> R.drawable.pcw_ic_direct to "Direct"
      "relay" -> R.drawable.pcw_ic_relay to "Relay"
      else -> null
    }
    v.setViewVisibility(R.id.pcw_path_row, if (path == null) View.GONE else View.VISIBLE)
    if (path != null) {
      v.setImageViewResource(R.id.pcw_path, path.first)
      v.setContentDescription(R.id.pcw_path, path.second)
    }

    v.setTextViewText(
      R.id.pcw_gauges,
      if (s.hasSystem) "CPU ${s.cpu}% · RAM ${s.mem}% · ${s.diskLabel} ${s.disk}%" else "No metrics",
    )
    v.setViewVisibility(R.id.pcw_battery, if (s.batPresent) View.VISIBLE else View.GONE)
    if (s.batPresent) {
      // Charging takes precedence over plugged in, e.g. "Battery 80% · charging".
      v.setTextViewText(R.id.pcw_battery, "Battery ${s.batPercent}%" + if (s.batCharging) " · charging" else if (s.batAc) " · plugged in" else "")
    }

    // The fingerprint icon shows only when unlock is ready and the PC is locked; otherwise the
    // plain lock icon shows.
    v.setImageViewResource(R.id.pcw_lock_icon, if (s.unlockReady && s.locked == true) R.drawable.pcw_ic_fp else R.drawable.pcw_ic_lock)
    v.setTextViewText(R.id.pcw_lock_label, busy(ui, "lock", if (s.locked == true) "Locked" else "Lock"))
    v.setOnClickPendingIntent(R.id.pcw_lock, broadcast(context, id, "PCW_LOCK"))
    // An unknown display state is treated as on, so the tap asks to turn it off (turnOn = false).
    val displayOn = s.displayOn ?: true
    control(context, id, v, R.id.pcw_display, "PCW_DISPLAY", !displayOn, busy(ui, "display", if (displayOn) "Display on" else "Display off"), displayOn)
    val awake = s.keepAwake == true
    // Paused only matters while keep-awake is on; off ignores `awakePaused`.
    val awakeText = if (awake && s.awakePaused) "Keep awake paused" else if (awake) "Keep awake on" else "Keep awake off"
    control(context, id, v, R.id.pcw_awake, "PCW_AWAKE", !awake, busy(ui, "awake", awakeText), awake)

    v.setViewVisibility(R.id.pcw_remote, if (s.remoteReady) View.VISIBLE else View.GONE)
    if (s.remoteReady) {
      v.setImageViewResource(R.id.pcw_remote_icon, R.drawable.pcw_ic_remote)
      v.setTextViewText(R.id.pcw_remote_label, "Remote")
      v.setOnClickPendingIntent(R.id.pcw_remote, launch(context, id, "remote"))
    }

    v.setImageViewResource(R.id.pcw_clip_icon, R.drawable.pcw_ic_clip)
    // Needing the app wins over on, which wins over off, for both the background and the spoken
    // label.
    v.setInt(
      R.id.pcw_clip, "setBackgroundResource",
      if (ui.clipNeedsApp) R.drawable.pcw_btn_amber else if (ui.clipOn) R.drawable.pcw_btn_primary else R.drawable.pcw_btn_secondary,
    )
    v.setContentDescription(
      R.id.pcw_clip,
      if (ui.clipNeedsApp) "Clipboard Sync: open PC Link" else if (ui.clipOn) "Clipboard Sync on" else "Clipboard Sync off",
    )
    v.setOnClickPendingIntent(R.id.pcw_clip, broadcast(context, id, "PCW_CLIP"))

    // A negative uptime means none is known and leaves the left footer blank.
    v.setTextViewText(R.id.pcw_foot_left, if (s.uptimeSec >= 0) "Up ${uptime(s.uptimeSec)}" else "")
    // A negative ping is left out, leaving only the rates.
    val ping = if (s.pingMs >= 0) "${s.pingMs} ms · " else ""
    v.setTextViewText(R.id.pcw_foot_right, "$ping↓ ${rate(s.downBps)} ↑ ${rate(s.upBps)}")
  }

  /** The Wi-Fi-only switch; a tap flips it. */
  private fun mode(context: Context, id: Int, v: RemoteViews, ui: PcWidgetUi) {
    v.setViewVisibility(R.id.pcw_mode, View.VISIBLE)
    v.setTextViewText(R.id.pcw_mode, if (ui.wifiOnly) "Only Wi-Fi: on" else "Only Wi-Fi: off")
    v.setOnClickPendingIntent(R.id.pcw_mode, broadcast(context, id, "PCW_MODE"))
  }

  /**
   * `on` picks the button's look from the current state, while `turnOn` is what a tap asks for and
   * is sent as the "on" extra.
   */
  private fun control(context: Context, id: Int, v: RemoteViews, view: Int, action: String, turnOn: Boolean, text: String, on: Boolean) {
    v.setTextViewText(view, text)
    v.setInt(view, "setBackgroundResource", if (on) R.drawable.pcw_btn_primary else R.drawable.pcw_btn_secondary)
    v.setOnClickPendingIntent(view, broadcast(context, id, action, turnOn))
  }

  /**
   * Appends an ellipsis to the label of the control that is busy, e.g. "Lock" becomes "Lock…"
   * while `busy` is "lock".
   */
  private fun busy(ui: PcWidgetUi, what: String, text: String) = if (ui.busy == what) "$text…" else text

  private fun broadcast(context: Context, id: Int, action: String, on: Boolean? = null): PendingIntent {
    val intent = Intent(context, PcWidgetProvider::class.java)
      .setAction("expo.modules.downloadssaver.$action")
      .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
    // Only toggles carry "on"; plain actions such as refresh send no extra.
    if (on != null) intent.putExtra("on", on)
    // The request code tells apart each widget's taps and the two states of a toggle.
    val code = id * 32 + action.hashCode().and(0xf) * 2 + (if (on == true) 1 else 0)
    // For widget 3 with on = true, code = 96 + 2 × (hash & 15) + 1, so every code of that widget
    // lies between 96 and 127.
    return PendingIntent.getBroadcast(context, code, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
  }

  private fun launch(context: Context, id: Int, action: String): PendingIntent {
    val intent = Intent(context, PcWidgetLaunchActivity::class.java)
      .setAction(action)
      .putExtra(PcWidgetLaunchActivity.EXTRA_ACTION, action)
      .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // Pair and remote share this request code, but they set different actions, and the action is
    // part of the intent matching a PendingIntent uses.
    return PendingIntent.getActivity(context, id * 32 + 31, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
  }

  /**
   * Any unrecognised reason falls back to the generic prompt to tap Connect.
   */
  private fun reasonText(reason: String) = when (reason) {
    "pc_offline" -> "Your PC is offline"
    "no_network" -> "No internet connection"
    "not_paired" -> "Pair this phone in PC Link"
    "signed_out" -> "Signed out of PC Link"
    "wifi_only" -> "Only Wi-Fi is on"
    "unreachable" -> "Can't reach your PC"
    else -> "Tap Connect to reach your PC"
  }

  private fun reasonIcon(reason: String) = when (reason) {
    "pc_offline" -> R.drawable.pcw_ic_cloud
    "no_network" -> R.drawable.pcw_ic_globe
    else -> R.drawable.pcw_ic_alert
  }

  /**
   * Any value other than "no_wifi_path", null included, reads as the phone not being on Wi-Fi.
   */
  private fun dropText(drop: String?) =
    if (drop == "no_wifi_path") "Your PC can't be reached over Wi-Fi" else "This phone is not on Wi-Fi"

  /**
   * An unknown or empty step reads as "Starting".
   */
  private fun stepText(step: String) = when (step) {
    "waiting_network" -> "Waiting for a network"
    "finding" -> "Finding your PC"
    "pc_offline" -> "Your PC seems to be offline"
    "connecting" -> "Reaching your PC"
    "reading" -> "Reading your PC"
    else -> "Starting"
  }

  /**
   * For example, 90,061 s gives "1d 1h", 3,700 s gives "1h 1m", and 59 s gives "0m".
   */
  private fun uptime(sec: Long): String {
    val d = sec / 86_400; val h = sec % 86_400 / 3_600; val m = sec % 3_600 / 60
    return if (d > 0) "${d}d ${h}h" else if (h > 0) "${h}h ${m}m" else "${m}m"
  }

  /**
   * The formats use the default locale and round, so 999.6 B/s prints "1000 B/s" and 1,500,000
   * prints "1.5 MB/s".
   */
  private fun rate(bps: Double): String = when {
    bps >= 1_000_000 -> "%.1f MB/s".format(bps / 1_000_000)
    bps >= 1_000 -> "%.0f kB/s".format(bps / 1_000)
    else -> "%.0f B/s".format(bps)
  }
}
