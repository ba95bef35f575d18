/*
 * Runs the home-screen widget through the Robolectric AppWidgetManager shadow: configuring its PC,
 * drawing session states at two sizes, sending control broadcasts, following a live stream and
 * handling taps that open the app. setUp installs two servers and returns a new widget id; tests
 * then bind the widget to "studio" through the config dialog or PcWidgetStore before refreshing or
 * sending. text reads a view's text only while it is visible, so a hidden or absent field is null.
 * send broadcasts to the provider and idles the looper, so the provider's handling has run when it
 * returns, though network work may still need waitFor.
 */
package expo.modules.downloadssaver

import android.Manifest
import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import expo.modules.pclinknet.PcSession
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import testrig.Rig

/** Jobs 18 to 22: the home-screen widget, as Android and the launcher run it. */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
  private lateinit var rig: Rig
  private lateinit var mgr: AppWidgetManager

  @After fun tearDown() = rig.close()

  /**
   * connect = false skips rig.connected(), for the drawing test that passes its own session
   * states.
   */
  private fun setUp(connect: Boolean = true): Int {
    rig = Rig()
    mgr = AppWidgetManager.getInstance(rig.app)
    if (connect) rig.connected()
    val pc = rig.pc
    // "old" comes first and has no port or peer; only "studio" carries the rig PC's name, port,
    // token and peer, so it is the one that can answer.
    val servers = JSONArray()
      .put(JSONObject().put("id", "old").put("name", "Old laptop").put("ip", "192.0.2.9").put("token", "x"))
      .put(JSONObject().put("id", "studio").put("name", pc.name).put("ip", "192.0.2.1").put("port", 8080).put("token", pc.token).put("peer", pc.pcId))
    rig.callSaver("setServers", servers.toString(), "phone-1")
    // The widget is created with the full layout; later draws pick their layout from the widget's
    // size options.
    return shadowOf(mgr).createWidget(PcWidgetProvider::class.java, R.layout.pcw_full)
  }

  private fun view(id: Int) = shadowOf(mgr).getViewFor(id)
  /**
   * takeIf on visibility makes a field that exists but is hidden read the same as one missing from
   * the layout.
   */
  private fun text(id: Int, view: Int) = view(id).findViewById<TextView>(view)?.takeIf { it.visibility == View.VISIBLE }?.text?.toString()
  private fun send(id: Int, action: String, on: Boolean? = null) {
    // The action is the package prefix plus the short name; the optional "on" extra carries the
    // wanted state for display and keep-awake.
    val i = Intent(rig.app, PcWidgetProvider::class.java).setAction("expo.modules.downloadssaver.$action")
      .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
    if (on != null) i.putExtra("on", on)
    rig.app.sendBroadcast(i)
    Rig.idle()
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text sizes
  fun configPicksThePcAndRefreshShowsItsState() {
    val id = setUp()
    // A battery present at 76 percent and charging must read "Battery 76% · charging".
    rig.pc.battery = JSONObject().put("present", true).put("percent", 76).put("charging", true)
    rig.pc.phonePublicKey = "set" // Remote shows too
    // The launcher gives the widget its declared size.
    val res = rig.app.resources
    // Moves the provider XML parser forward to its appwidget-provider tag so minWidth and
    // minHeight can be read as pixel sizes.
    val xml = res.getXml(R.xml.pcw_provider).apply { while (name != "appwidget-provider") next() }
    val declared = res.obtainAttributes(xml, intArrayOf(android.R.attr.minWidth, android.R.attr.minHeight))
    val (w, h) = declared.getDimensionPixelSize(0, 0) to declared.getDimensionPixelSize(1, 0)
    val dp = res.displayMetrics.density
    // Widget options are in dp, so pixels are divided by density: at density 2, 220 px becomes 110
    // dp.
    mgr.updateAppWidgetOptions(id, Bundle().apply {
      putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, (w / dp).toInt()); putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, (h / dp).toInt())
    })
    Robolectric.buildActivity(PcWidgetConfigActivity::class.java,
      Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup()
    // Item 1 is the second list entry, "studio", since "old" is listed first.
    shadowOf(ShadowAlertDialog.getLatestDialog() as AlertDialog).clickOnItem(1)
    assertEquals("studio", PcWidgetStore.serverFor(rig.app, id)!!.id)
    send(id, "PCW_REFRESH")
    // The gauges line appears once status arrives; the wait ends when it starts with "CPU", and it
    // must also contain a "C: " drive entry.
    Rig.waitFor(what = "gauges") { text(id, R.id.pcw_gauges)?.startsWith("CPU") == true }
    assertEquals(rig.pc.name, text(id, R.id.pcw_name))
    assertEquals("Online", text(id, R.id.pcw_pill))
    assertTrue(text(id, R.id.pcw_gauges)!!.contains("C: "))
    assertEquals("Battery 76% · charging", text(id, R.id.pcw_battery))
    // Drawn at that size, each control has room to tap and the name shows whole.
    val drawn = view(id).apply {
      // Measuring and laying out at exactly the declared pixel size gives each control the size a
      // launcher would draw.
      measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
      layout(0, 0, w, h)
    }
    for (c in listOf(R.id.pcw_lock, R.id.pcw_display, R.id.pcw_awake, R.id.pcw_remote, R.id.pcw_clip)) {
      val control = drawn.findViewById<View>(c)!!
      // Each control must be at least 24 dp in both width and height.
      assertTrue(control.width >= 24 * dp && control.height >= 24 * dp)
    }
    val name = drawn.findViewById<TextView>(R.id.pcw_name)!!
    // The name's measured text width must fit between the paddings, so it is not cut short.
    assertTrue(name.paint.measureText(rig.pc.name) <= name.width - name.totalPaddingLeft - name.totalPaddingRight)
  }

  @Test
  fun eachModeDrawsItsWordsAtBothSizes() {
    val id = setUp(connect = false)
    // Draws straight from a NetBridge.Session built from the given phase, reason and step with 0
    // as its last field, without the live session.
    fun draw(phase: String, reason: String = "", step: String = "") =
      PcWidgetProvider.draw(rig.app, mgr, id, NetBridge.Session(phase, reason, step, 0))
    // The first pass uses the size set at creation, the second a 180 by 60 dp size that draws the
    // compact layout.
    for (compact in listOf(false, true)) {
      if (compact) mgr.updateAppWidgetOptions(id, Bundle().apply {
        putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 180); putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 60)
      })
      draw("off"); assertEquals("PC Link is off", text(id, R.id.pcw_msg_title))
      draw("stopped", "pc_offline")
      assertEquals("Not connected", text(id, R.id.pcw_msg_title))
      draw("stopped", "wifi_only"); assertEquals("Dropped: Only Wi-Fi is on", text(id, R.id.pcw_msg_title))
      // The Only Wi-Fi line shows at full size and is absent when compact.
      assertEquals(if (compact) null else "Only Wi-Fi: off", text(id, R.id.pcw_mode))
      draw("reconnecting", step = "finding"); assertEquals("Reconnecting…", text(id, R.id.pcw_msg_title))
      // A session in the connected phase still draws "Connecting…" as the message title here.
      draw("connected"); assertEquals("Connecting…", text(id, R.id.pcw_msg_title))
      // In the compact layout the subtitle view is missing altogether, not just hidden.
      assertEquals(compact, view(id).findViewById<View>(R.id.pcw_msg_sub) == null)
    }
    // At 250 by 180 dp the subtitle is shown and gives the detailed reason.
    mgr.updateAppWidgetOptions(id, Bundle().apply {
      putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250); putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 180)
    })
    draw("stopped", "pc_offline"); assertEquals("Your PC is offline", text(id, R.id.pcw_msg_sub))
    draw("starting", step = "waiting_network"); assertEquals("Waiting for a network", text(id, R.id.pcw_msg_sub))
    // With the server list emptied, a stopped session asks for pairing instead of reporting the
    // PC.
    rig.callSaver("setServers", "[]", "")
    draw("stopped"); assertEquals("Pair this phone with your PC", text(id, R.id.pcw_msg_title))
  }

  @Test
  fun pcControlsChangeThePcAndRefusalsSayWhy() {
    val id = setUp()
    // Binds the widget to "studio" directly, skipping the config dialog.
    PcWidgetStore.setServerFor(rig.app, id, "studio")
    send(id, "PCW_LOCK")
    Rig.waitFor(what = "locked") { rig.pc.locked }
    send(id, "PCW_DISPLAY", on = false)
    Rig.waitFor(what = "display off") { rig.pc.displayOff }
    send(id, "PCW_AWAKE", on = true)
    Rig.waitFor(what = "keep awake") { rig.pc.keepAwake }
    // A second lock right after the first must end in the "Just done" toast, the wait being named
    // after a 429 status.
    send(id, "PCW_LOCK")
    Rig.waitFor(what = "429") { ShadowToast.getTextOfLatestToast() == "Just done. Try again in a moment." }
    // With controls refused by the PC the toast names a 403 refusal; once the PC is stopped it
    // says the PC couldn't be reached.
    rig.pc.controlsAllowed = false
    send(id, "PCW_DISPLAY", on = true)
    Rig.waitFor(what = "403") { ShadowToast.getTextOfLatestToast() == "That control isn't available right now" }
    rig.pc.stop()
    send(id, "PCW_AWAKE", on = false)
    Rig.waitFor(what = "unreachable") { ShadowToast.getTextOfLatestToast() == "Couldn't reach your PC" }
  }

  @Test
  fun liveStreamRepaintsTheWidget() {
    val id = setUp()
    PcWidgetStore.setServerFor(rig.app, id, "studio")
    // Starts following the current session; the first picture time turning positive shows the
    // stream has drawn once.
    PcWidgetProvider.followSession(rig.app, NetBridge.session(rig.app))
    Rig.waitFor(what = "first picture") { PcWidgetLive.lastPictureAt() > 0 }
    // Locking the PC must repaint the pill to "Locked" with no refresh broadcast sent.
    rig.pc.locked = true
    Rig.waitFor(what = "locked pill") { text(id, R.id.pcw_pill) == "Locked" }
  }

  @Test
  fun tapsThatNeedTheAppAndTheClipboardChip() {
    val id = setUp()
    PcWidgetStore.setServerFor(rig.app, id, "studio")
    // Remote needs this phone set up for unlock on the PC.
    rig.pc.phonePublicKey = "set"
    // Remote shows only once the PC knows the phone's key, so the widget is redrawn after setting
    // it and before the click.
    PcWidgetProvider.refreshOne(rig.app, mgr, id)
    Rig.idle()
    view(id).findViewById<View>(R.id.pcw_remote)!!.performClick()
    Rig.idle()
    // The click starts an activity; feeding that intent to PcWidgetLaunchActivity leaves a pending
    // "remote" action that takePending hands out once and then returns null.
    val launch = shadowOf(rig.app).nextStartedActivity
    Robolectric.buildActivity(PcWidgetLaunchActivity::class.java, launch).create()
    assertEquals("remote", JSONObject(rig.callSaver("takePending") as String).getString("action"))
    assertNull(rig.callSaver("takePending"))

    rig.callSaver("clipboardSave", mapOf("baseUrl" to "http://192.0.2.1:8080", "token" to rig.pc.token, "peer" to rig.pc.pcId, "reset" to true))
    // The chip starts from sync off, so the first tap turns sync and its service on.
    ClipboardSync.setEnabled(rig.app, false)
    send(id, "PCW_CLIP")
    assertTrue(ClipboardSync.isEnabled(rig.app) && ClipboardSyncService.running)
    // Without the log permission the app must be opened to finish turning it on.
    send(id, "PCW_CLIP")
    // With sync on and READ_LOGS not granted, the second tap opens this app instead of changing
    // the state; after the grant the third tap turns sync and its service off.
    assertEquals(rig.app.packageName, shadowOf(rig.app).nextStartedActivity.`package`)
    shadowOf(rig.app).grantPermissions(Manifest.permission.READ_LOGS)
    send(id, "PCW_CLIP")
    assertFalse(ClipboardSync.isEnabled(rig.app) || ClipboardSyncService.running)
    // Toggling clipboard sync leaves the PC session connected.
    assertTrue(PcSession.isConnected)
  }
}
