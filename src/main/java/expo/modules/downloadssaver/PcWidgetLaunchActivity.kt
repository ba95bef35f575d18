/*
 * Handles widget taps that need the app. It records a pending action in PcWidgetStore, brings the
 * app's launch activity to the front and closes itself without a transition. A "remote" tap on a
 * widget with no mapped PC records nothing, and unknown or missing actions only open the app.
 */
package expo.modules.downloadssaver

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle

/**
 * Wird von Widget-Aktionen gestartet, die die App brauchen (Remote,
 * Kopplung): merkt die Aktion vor und holt die App nach vorn.
 */
class PcWidgetLaunchActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val wid = intent.getIntExtra(
      AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID
    )
    val act = intent?.getStringExtra(EXTRA_ACTION)

    when (act) {
      "remote" -> {
        // wid can be INVALID_APPWIDGET_ID, and then serverFor decides what it returns.
        val srv = PcWidgetStore.serverFor(this, wid)
        if (srv != null) PcWidgetStore.setPending(this, "remote", srv.id)
      }
      "pair" -> PcWidgetStore.setPending(this, "pair", "")
    }

    // Can return null when the package has no launcher activity; the app is then not started.
    val launch = packageManager.getLaunchIntentForPackage(packageName)
    if (launch != null) {
      launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
      // A failure to start the app is ignored, and this activity still finishes.
      try { startActivity(launch) } catch (_: Exception) {}
    }
    finish()
    // Kein Uebergangs-Blitzen beim Hochholen der App
    overridePendingTransition(0, 0)
  }

  companion object {
    const val EXTRA_ACTION = "pcw_action"
  }
}
