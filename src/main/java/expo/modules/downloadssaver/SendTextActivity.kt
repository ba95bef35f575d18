/*
 * Takes text selected or shared in another app and pushes it through ClipboardSync on a worker
 * thread while the island indicator shows progress. The worker posts its result back through the
 * main-looper handler, and the activity closes itself once the indicator finishes showing the
 * outcome.
 */
package expo.modules.downloadssaver

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log

// Sends text received via ACTION_PROCESS_TEXT or ACTION_SEND to the PC. The
// push runs off the main thread while the island indicator shows its status.
class SendTextActivity : Activity() {

    private lateinit var island: IslandIndicator
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        island = IslandIndicator(this, false)
        setContentView(island.view)
        island.show("Sending")

        val text = extractText(intent)
        // Both null and "" end here, so no worker thread is started.
        if (text.isNullOrEmpty()) {
            island.fail("Text only") { closeNow() }
            return
        }

        Thread {
            // An exception from push is treated the same as a false result: it is logged and shown
            // as a failure.
            val ok =
                try {
                    ClipboardSync.push(applicationContext, text)
                } catch (e: Exception) {
                    Log.w("WeltaRelClipboard", "send text failed: ${e.message}")
                    false
                }
            handler.post {
                if (ok) {
                    island.ok("Sent") { closeNow() }
                } else {
                    island.fail(ClipboardSync.shortError(this)) { closeNow() }
                }
            }
        }.start()
    }

    /**
     * Only the PROCESS_TEXT and SEND actions are read, each from its own extra; any other action
     * or a missing extra gives null.
     */
    private fun extractText(i: Intent?): String? {
        if (i == null) return null
        val cs =
            when (i.action) {
                Intent.ACTION_PROCESS_TEXT -> i.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)
                Intent.ACTION_SEND -> i.getCharSequenceExtra(Intent.EXTRA_TEXT)
                else -> null
            }
        return cs?.toString()
    }

    @Suppress("DEPRECATION")
    private fun closeNow() {
        if (isFinishing) return
        setResult(RESULT_CANCELED)
        finish()
        // Kill the exit-slide so the island vanishes instead of sliding off.
        overridePendingTransition(0, 0)
    }

    override fun onDestroy() {
        // Drops any indicator update the worker posted that has not run yet.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
