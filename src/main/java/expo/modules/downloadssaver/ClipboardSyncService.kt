package expo.modules.downloadssaver

import android.app.Service
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log

/**
 * Clipboard Sync while connected: every text the user copies on the phone goes to the PC
 * through [ClipboardSync.push]. Pausing stops it and keeps Clipboard Sync on; stopping turns it off.
 */
class ClipboardSyncService : Service() {

  companion object {
    @Volatile var running = false
      private set
    private var listener: ClipboardManager.OnPrimaryClipChangedListener? = null

    fun launch(ctx: Context) {
      val app = ctx.applicationContext
      watch(app)
      running = true
      try {
        app.startService(Intent(app, ClipboardSyncService::class.java))
      } catch (e: Exception) {
        Log.w(ClipboardSync.TAG, "could not start the clipboard service: ${e.message}")
      }
    }

    fun pause(ctx: Context) {
      val app = ctx.applicationContext
      unwatch(app)
      running = false
      try { app.stopService(Intent(app, ClipboardSyncService::class.java)) } catch (_: Exception) {}
    }

    fun stop(ctx: Context) {
      ClipboardSync.setEnabled(ctx, false)
      LogWatch.stop()
      pause(ctx)
    }

    @Synchronized
    private fun watch(app: Context) {
      if (listener != null) return
      val cm = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
      val l = ClipboardManager.OnPrimaryClipChangedListener {
        val text = try { cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(app)?.toString() } catch (_: Exception) { null }
        // The send blocks on the network, so it runs off the main thread.
        if (!text.isNullOrEmpty()) Thread({ ClipboardSync.push(app, text) }, "weltarel-clip").start()
      }
      cm.addPrimaryClipChangedListener(l)
      listener = l
    }

    @Synchronized
    private fun unwatch(app: Context) {
      val l = listener ?: return
      (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).removePrimaryClipChangedListener(l)
      listener = null
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Restarted by the system after the process died: watch again if Clipboard Sync is still on.
    if (ClipboardSync.isEnabled(this)) { watch(applicationContext); running = true } else stopSelf()
    return START_STICKY
  }
}
