package expo.modules.pclinknet

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * A tap on the notification's reconnect action: hands one connect to the session,
 * which owns the attempt and its budget.
 */
class ReconnectReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored.
        if (intent.action != "expo.modules.pclinknet.RECONNECT") return
        val app = context.applicationContext
        NetAlerts.clear(app)
        // Keeps the broadcast alive until finish(); the connect runs off the main thread.
        val pending = goAsync()
        // The session reports the outcome (reconnecting → connected, or stopped);
        // this receiver only has to knock.
        Thread {
            try {
                PcSession.connect(app, why = "notification")
            } catch (t: Throwable) {
                android.util.Log.w("CalvotiaNet", "reconnect from the notification failed: ${t.message}")
            } finally {
                // Called in finally so the broadcast is released even when connect throws.
                pending.finish()
            }
        }.apply { name = "calvotia-reconnect"; start() }
    }
}
