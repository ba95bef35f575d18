/*
 * Runs when a widget is added and returns the result the launcher uses to keep or drop it. A
 * cancelled result is set first, so every early exit makes the launcher discard the widget: a
 * missing widget id, a closed dialog or a dismissed picker. Only done switches to OK. If zero or
 * one PC is known, the picker is skipped. done stores the mapping, renders from cache, schedules
 * the idle refresh, reports OK, finishes, and then asks for a refresh.
 */
package expo.modules.downloadssaver

import android.app.Activity
import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle

/**
 * Konfigurations-Screen, der beim Hinzufuegen eines Widgets hochfaehrt.
 *
 * Hat genau eine Aufgabe: wissen, welcher PC hinter genau DIESEM Widget
 * steckt – denn die Liste kann mehrere PCs enthalten. Bei nur einem
 * bekannten PC entfaellt die Frage komplett.
 *
 * Wird der Dialog abgebrochen, legt Android das Widget NICHT an – genau
 * das ist gewuenscht.
 */
class PcWidgetConfigActivity : Activity() {
  private var widgetId = AppWidgetManager.INVALID_APPWIDGET_ID

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // A null intent or a missing extra both leave INVALID_APPWIDGET_ID.
    widgetId = intent?.getIntExtra(
      AppWidgetManager.EXTRA_APPWIDGET_ID,
      AppWidgetManager.INVALID_APPWIDGET_ID
    ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

    // Ohne gueltige ID ist nicht klar, welches Widget gemeint ist.
    setResult(RESULT_CANCELED, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
    // The cancelled result is already set, so finishing here drops the widget.
    if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
      finish()
      return
    }

    val servers = PcWidgetStore.servers(this)
    when {
      // Kein oder genau ein PC bekannt: keine Frage noetig.
      servers.isEmpty() -> done(null)
      servers.size == 1 -> done(servers[0])
      else -> {
        // which indexes servers in the same order as the names shown.
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
          .setTitle("Which PC should this widget show?")
          .setItems(servers.map { it.name }.toTypedArray()) { _, which ->
            done(servers[which])
          }
          .setOnCancelListener { finish() }
          .show()
      }
    }
  }

  private fun done(server: WidgetServer?) {
    if (server != null) {
      // The mapping is saved before rendering and refreshing, which both follow in done.
      PcWidgetStore.setServerFor(this, widgetId, server.id)
    }
    val mgr = AppWidgetManager.getInstance(this)
    // Sofort aus dem Cache rendern; voll nur mit zugeordnetem PC.
    PcWidgetProvider.renderCached(this, mgr, widgetId, server != null)
    PcWidgetProvider.scheduleIdleRefresh(this)
    // OK replaces the preset cancel result and must be set before finish().
    setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
    finish()
    // The refresh is requested on applicationContext, because this activity has already been told
    // to finish.
    if (server != null) {
      // Erstbefuellung anstossen.
      PcWidgetProvider.requestRefreshAll(applicationContext)
    }
  }
}
