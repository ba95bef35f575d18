/*
 * Forwards notification button taps to TransferActions.listener. Broadcasts with another action or
 * with no "what" extra are ignored, and anything the listener throws is logged, not propagated.
 */
package expo.modules.downloadssaver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

// Pause / Resume / Cancel taps from the transfer-progress notification.
class TransferActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != TransferActions.ACTION) return
        val what = intent.getStringExtra(TransferActions.EXTRA) ?: return
        try {
            TransferActions.listener?.invoke(what)
        } catch (e: Throwable) {
            Log.w("WeltaRelTransfers", "transfer action $what not delivered: ${e.message}")
        }
    }
}
