/*
 * Drives clipboard sync, the share-sheet send activity and the clipboard settings through the
 * saver calls the rig exposes, with the rig's PC recording what arrives. pairClipboard stores the
 * PC's address, token and id, and sync or sending only reaches the PC after it. The sync test runs
 * in a set order: enable, copy, copy the same text again, stop the session, copy, then disable.
 * The share test takes the first non-empty text in the activity as its outcome, and the settings
 * test checks history capping and how stored values read back.
 */
package expo.modules.downloadssaver

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testrig.Rig

/** Jobs 23, 24 and 25: Clipboard Sync, sending text to the PC, and the clipboard settings. */
@RunWith(RobolectricTestRunner::class)
class ClipboardTest {
  private lateinit var rig: Rig

  @After fun tearDown() = rig.close()

  /**
   * Stores the PC's base URL, token and id, with "reset" set; the other test files pass the same
   * map when they pair the clipboard.
   */
  private fun pairClipboard() =
    rig.callSaver("clipboardSave", mapOf("baseUrl" to "http://192.0.2.1:8080", "token" to rig.pc.token, "peer" to rig.pc.pcId, "reset" to true))

  private fun copy(text: String) {
    (rig.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("t", text))
  }

  @Test
  fun copiesReachThePcOnceWhileSyncRuns() {
    rig = Rig()
    rig.connected()
    pairClipboard()
    rig.callSaver("clipboardSetEnabled", true)
    copy("hello from the phone")
    Rig.waitFor(what = "clipboard on the PC") { rig.pc.clipboard == "hello from the phone" }
    // Copying identical text a second time must not upload again: after 300 ms the history still
    // holds one entry, marked "up".
    copy("hello from the phone")
    Thread.sleep(300)
    val history = JSONArray(rig.callSaver("clipboardHistory") as String)
    assertEquals(1, history.length())
    assertEquals("up", history.getJSONObject(0).getString("dir"))
    assertEquals("up", (rig.callSaver("clipboardLastEvent") as Map<*, *>)["dir"])

    // The session stops: sync pauses and stays on.
    rig.call("stop", "user")
    // Once the session stops the sync service is expected to stop running while the enabled
    // setting stays true, so the next copy must leave the PC's clipboard at its old value.
    Rig.waitFor(what = "sync paused") { !ClipboardSyncService.running }
    copy("not sent")
    Thread.sleep(300)
    assertEquals("hello from the phone", rig.pc.clipboard)
    assertEquals(true, rig.callSaver("clipboardIsEnabled"))
    rig.callSaver("clipboardSetEnabled", false)
    // Disabling clears both the setting and the running service; the check fails if either is
    // still true.
    assertFalse(ClipboardSync.isEnabled(rig.app) || ClipboardSyncService.running)
  }

  private fun share(text: String?): String {
    val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
    if (text != null) intent.putExtra(Intent.EXTRA_TEXT, text)
    val activity = Robolectric.buildActivity(SendTextActivity::class.java, intent).setup().get()
    var said: String? = null
    // Depth-first walk of the view tree that returns the first TextView with non-empty text, or
    // null.
    fun find(v: View): String? = if (v is TextView && v.text.isNotEmpty()) v.text.toString()
      else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    // The result view first reads "Sending", so the wait goes on until some other text shows; said
    // is captured by the lambda and holds the last text found.
    Rig.waitFor(what = "island result") { said = find(activity.window.decorView); said != null && said != "Sending" }
    return said!!
  }

  @Test
  fun sendTextShowsWhatHappened() {
    rig = Rig()
    rig.connected()
    // Before pairClipboard runs, sharing reports "Sync is off" even with the session connected.
    assertEquals("Sync is off", share("no pairing yet"))
    pairClipboard()
    assertEquals("Sent", share("shared words"))
    assertEquals("shared words", rig.pc.clipboard)
    // A send intent without EXTRA_TEXT yields "Text only".
    assertEquals("Text only", share(null))
    rig.pc.uploadsAllowed = false
    assertEquals("Uploads off", share("refused"))
    // Uploads allowed again on the PC: the same words go through.
    rig.pc.uploadsAllowed = true
    // The same words that were refused go through once uploads are allowed again, so the refusal
    // is not remembered.
    assertEquals("Sent", share("refused"))
    assertEquals("refused", rig.pc.clipboard)
    rig.pc.stop()
    // With the rig's PC stopped, the outcome reads "PC offline".
    assertEquals("PC offline", share("nobody home"))
  }

  @Test
  fun settingsAndHistoryReadBackAsWritten() {
    rig = Rig()
    assertNull(ClipboardSync.load(rig.app))
    pairClipboard()
    assertEquals(rig.pc.pcId, ClipboardSync.load(rig.app)!!.peer)
    // Adds "item 0" to "item 31" and then "item 31" again: 33 writes leave 30 entries, newest
    // first, and the repeated text does not appear twice at the top, since the second entry is
    // "item 30".
    repeat(32) { ClipboardSync.addHistory(rig.app, "up", "item $it") }
    ClipboardSync.addHistory(rig.app, "up", "item 31")
    val h = JSONArray(rig.callSaver("clipboardHistory") as String)
    assertEquals(30, h.length())
    assertEquals("item 31", h.getJSONObject(0).getString("text"))
    assertEquals("item 30", h.getJSONObject(1).getString("text"))
    rig.callSaver("clipboardClearHistory")
    assertEquals("[]", rig.callSaver("clipboardHistory"))
    // An unknown mode such as "sparkles" reads back as IND_ISLAND, while IND_OFF is kept as given.
    rig.callSaver("clipboardSetIndicatorMode", "sparkles")
    assertEquals(ClipboardSync.IND_ISLAND, rig.callSaver("clipboardIndicatorMode"))
    rig.callSaver("clipboardSetIndicatorMode", ClipboardSync.IND_OFF)
    assertEquals(ClipboardSync.IND_OFF, rig.callSaver("clipboardIndicatorMode"))
    // The short error reads "Not sent" both before any error and after recordError stores a
    // message with a status code.
    assertEquals("Not sent", rig.callSaver("clipboardShortError"))
    ClipboardSync.recordError(rig.app, "PC answered 500")
    assertEquals("Not sent", rig.callSaver("clipboardShortError"))
  }
}
