package expo.modules.pclinknet

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * The drop alert's "Switch to Wi-Fi plus internet" action: turns Wi-Fi only off, which also
 * clears the alert, and asks the session to connect.
 */
class ModeReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != NetAlerts.ACTION_SWITCH) return
    val app = context.applicationContext
    val pending = goAsync()
    Thread {
      try {
        NetEngine.setWifiOnly(app, false)
        PcSession.connect(app, "notification")
      } catch (t: Throwable) {
        android.util.Log.w("CalvotiaNet", "switching to Wi-Fi plus internet failed: ${t.message}")
      } finally {
        pending.finish()
      }
    }.apply { name = "calvotia-switch"; start() }
  }
}
