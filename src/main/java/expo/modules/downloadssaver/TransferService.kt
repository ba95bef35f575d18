/*
 * Keeps the latest transfer state in companion fields and maps each change to one of three
 * outcomes. While the app is in the foreground or nothing is transferring, there is no
 * notification. A paused transfer gets a dismissable Resume/Cancel card without a service. A
 * transfer that is active while the app is in the background gets a foreground service holding
 * wake and Wi-Fi locks. Callers go through setState, which stores latest, toggles the NetBridge
 * hold and calls apply; after install, AppVisibility changes also trigger apply.
 */
package expo.modules.downloadssaver

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import expo.modules.pclinknet.AppVisibility

/**
 * "Transfer progress" status notification plus the foreground service that
 * holds wake/Wi-Fi locks while a transfer runs with the app in the background.
 */
class TransferService : Service() {

    /**
     * Only the active and paused modes are ever stored; any other mode clears latest instead.
     */
    data class State(
            val title: String,
            val text: String,
            // percent 0..100; -1 = unknown.
            val progress: Int,
            val upload: Boolean,
            // "active" (running) | "paused" | "none" (stop / no transfer).
            val mode: String,
            // Whether a Pause action is offered.
            val canPause: Boolean
    )

    companion object {
        const val MODE_ACTIVE = "active"
        const val MODE_PAUSED = "paused"

        private const val CHANNEL_ID = "weltarel_transfers"
        private const val NOTIFICATION_ID = 41710
        private const val TAG = "WeltaRelTransfers"
        private const val ACCENT = 0xFF6F95F2.toInt()

        /**
         * Set in onStartCommand and cleared in onDestroy. It lets companion code detach the
         * notification or renew the wake lock on the live service.
         */
        @Volatile private var instance: TransferService? = null
        /**
         * Set true as soon as startForegroundService returns, before onStartCommand runs, so later
         * apply calls do not start the service a second time.
         */
        @Volatile var running = false
        @Volatile private var installed = false
        /**
         * Remembers the last value passed to NetBridge.hold, so hold is called only when the value
         * changes.
         */
        @Volatile private var holdingConnection = false
        @Volatile private var latest: State? = null

        // Auto-release cap for the wake lock; renewWakeLock re-arms it.
        private const val WAKE_LOCK_TIMEOUT_MS = 600_000L

        /**
         * The installed flag makes repeat calls no-ops. The registered listener re-runs apply
         * whenever app visibility changes, even when there is no new transfer state.
         */
        fun install(context: Context) {
            if (installed) return
            installed = true
            val app = context.applicationContext
            AppVisibility.install(app)
            AppVisibility.addListener { apply(app) }
        }

        fun start(
                context: Context,
                title: String,
                text: String,
                progress: Int,
                upload: Boolean
        ) {
            // start and update are identical: both set an active state that offers no Pause
            // action. To offer Pause, call setState with canPause true.
            setState(context, title, text, progress, upload, MODE_ACTIVE, false)
        }

        fun update(
                context: Context,
                title: String,
                text: String,
                progress: Int,
                upload: Boolean
        ) {
            setState(context, title, text, progress, upload, MODE_ACTIVE, false)
        }

        fun setState(
                context: Context,
                title: String,
                text: String,
                progress: Int,
                upload: Boolean,
                mode: String,
                canPause: Boolean
        ) {
            install(context)
            // Any mode string other than active or paused sets latest to null, for example "none"
            // from stop, and apply treats null as no transfer.
            latest =
                    when (mode) {
                        MODE_ACTIVE, MODE_PAUSED ->
                                State(title, text, progress, upload, mode, canPause)
                        else -> null
                    }
            // Hold the link open only while a transfer is actively running.
            val hold = mode == MODE_ACTIVE
            // Example: going from active to paused changes hold from true to false, so one release
            // call is made; paused to paused makes no call. Errors are swallowed after
            // holdingConnection has already changed, so a failed call is not repeated.
            if (hold != holdingConnection) {
                holdingConnection = hold
                try {
                    NetBridge.hold(context, "transfer", hold)
                } catch (_: Throwable) {}
            }
            apply(context.applicationContext)
        }

        /** Stop the notification and the foreground service. Paused state is cleared too. */
        fun stop(context: Context) {
            setState(context, "", "", -1, false, "none", false)
        }

        /**
         * Synchronized on the companion, so visibility callbacks and setState calls from different
         * threads are evaluated one at a time.
         */
        @Synchronized
        private fun apply(app: Context) {
            val state = latest
            val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            // Foreground is checked before mode, so even an active transfer shows nothing while
            // the app is visible.
            if (state == null || AppVisibility.foreground) {
                // The user is looking at the app (or nothing is transferring):
                // no background notification, no foreground service.
                stopService(app)
                nm?.let {
                    try {
                        it.cancel(NOTIFICATION_ID)
                    } catch (_: Exception) {}
                }
                return
            }
            if (state.mode == MODE_PAUSED) {
                // A paused transfer doesn't need the service or its locks —
                // just show a standing card with Resume/Cancel. The running instance lets go of
                // the card first, so stopping it does not take the card down.
                instance?.stopForeground(Service.STOP_FOREGROUND_DETACH)
                stopService(app)
                if (nm != null) {
                    try {
                        // Reuses the same notification ID, so the detached active card is replaced
                        // in place by the paused card.
                        nm.notify(NOTIFICATION_ID, buildNotification(app, state))
                    } catch (e: Exception) {
                        Log.w(TAG, "Could not show paused notification: ${e.message}")
                    }
                }
                return
            }
            // Between startForegroundService and onStartCommand, running is true but instance can
            // still be null, so the wake lock renewal is skipped in that window.
            if (running) {
                // The service posts the notification itself in onStartCommand;
                // re-issue it here so state changes show up too.
                instance?.renewWakeLock()
                if (nm != null) {
                    try {
                        nm.notify(NOTIFICATION_ID, buildNotification(app, state))
                    } catch (e: Exception) {
                        Log.w(TAG, "Could not update transfer notification: ${e.message}")
                    }
                }
                return
            }
            ensureChannel(app)
            try {
                app.startForegroundService(Intent(app, TransferService::class.java))
                // Set only if the start call did not throw. On failure the user still gets a plain
                // notification, but with no service and no locks.
                running = true
            } catch (e: Exception) {
                Log.w(TAG, "Could not start transfer service: ${e.message}")
                if (nm != null)
                        try {
                            nm.notify(NOTIFICATION_ID, buildNotification(app, state))
                        } catch (_: Exception) {}
            }
        }

        private fun stopService(app: Context) {
            // Does nothing when no start was requested and no instance exists.
            if (!running && instance == null) return
            running = false
            try {
                app.stopService(Intent(app, TransferService::class.java))
            } catch (_: Exception) {}
        }

        private fun ensureChannel(context: Context) {
            val nm =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                            ?: return
            if (nm.getNotificationChannel(CHANNEL_ID) != null) return
            val channel =
                    NotificationChannel(
                                    CHANNEL_ID,
                                    "File transfers",
                                    NotificationManager.IMPORTANCE_LOW
                            )
                            .apply {
                                description =
                                        "Progress of uploads and downloads while PC Link is in the background"
                                setShowBadge(false)
                            }
            nm.createNotificationChannel(channel)
        }

        /**
         * Each button gets its own request code (10 Pause, 11 Resume, 12 Cancel). This keeps
         * FLAG_UPDATE_CURRENT from overwriting one button's extra with another's. Cancel reuses 12
         * in both modes because it always carries the same extra. setPackage limits delivery to
         * this app's receiver.
         */
        private fun action(context: Context, requestCode: Int, title: String, what: String): Notification.Action {
            val pi =
                    PendingIntent.getBroadcast(
                            context,
                            requestCode,
                            Intent(context, TransferActionReceiver::class.java)
                                    .setAction(TransferActions.ACTION)
                                    .putExtra(TransferActions.EXTRA, what)
                                    .setPackage(context.packageName),
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
            return Notification.Action.Builder(null, title, pi).build()
        }

        private fun buildNotification(context: Context, s: State): Notification {
            ensureChannel(context)
            val builder = Notification.Builder(context, CHANNEL_ID)

            // Tapping the card reopens the app's launcher activity; if the package has no launch
            // intent, the card has no tap action.
            context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
                launch ->
                launch.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                builder.setContentIntent(
                        PendingIntent.getActivity(
                                context,
                                0,
                                launch,
                                PendingIntent.FLAG_UPDATE_CURRENT or
                                        PendingIntent.FLAG_IMMUTABLE
                        )
                )
            }

            val paused = s.mode == MODE_PAUSED

            builder.setSmallIcon(
                            context.weltaRelSmallIcon(
                                    if (s.upload) android.R.drawable.stat_sys_upload
                                    else android.R.drawable.stat_sys_download
                            )
                    )
                    .setColor(ACCENT)
                    .setContentTitle(s.title)
                    .setContentText(s.text)
                    .setSubText("PC Link")
                    .setOngoing(!paused)
                    .setOnlyAlertOnce(true)
                    .setShowWhen(false)
                    .setCategory(Notification.CATEGORY_PROGRESS)

            if (paused) {
                // Standing card: determinate bar at its frozen spot (none if the
                // total isn't known) plus Resume/Cancel.
                if (s.progress in 0..100) builder.setProgress(100, s.progress, false)
                builder.addAction(action(context, 11, "Resume", TransferActions.RESUME))
                builder.addAction(action(context, 12, "Cancel", TransferActions.CANCEL))
            } else {
                if (s.progress in 0..100) {
                    builder.setProgress(100, s.progress, false)
                } else {
                    // Indeterminate until progress is known.
                    builder.setProgress(0, 0, true)
                }
                if (s.canPause) builder.addAction(action(context, 10, "Pause", TransferActions.PAUSE))
                builder.addAction(action(context, 12, "Cancel", TransferActions.CANCEL))
            }

            if (Build.VERSION.SDK_INT >= 31) {
                // On API 31 and later, asks for the notification to be shown immediately rather
                // than after the platform's usual delay for foreground service notifications.
                builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
            }
            return builder.build()
        }
    }

    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        instance = this
        // If latest is no longer active, a generic placeholder state is used, because a service
        // started with startForegroundService still has to call startForeground. The check below
        // then stops it again.
        val state =
                latest?.takeIf { it.mode == MODE_ACTIVE }
                        ?: State("Transferring files", "", -1, false, MODE_ACTIVE, false)
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(
                        NOTIFICATION_ID,
                        buildNotification(this, state),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                )
            } else {
                startForeground(NOTIFICATION_ID, buildNotification(this, state))
            }
        } catch (e: Exception) {
            // e.g. background start not allowed. Transfers won't be kept alive,
            // but the foreground engines must not crash either.
            Log.w(TAG, "Could not enter foreground: ${e.message}")
            running = false
            stopSelf()
            // Every exit returns START_NOT_STICKY, so the system does not recreate the service
            // after killing it.
            return START_NOT_STICKY
        }
        // A pause (or a focus flip) that raced the start: stop again.
        if (latest?.mode?.let { it == MODE_ACTIVE } != true || AppVisibility.foreground) {
            stopSelfCleanly()
            return START_NOT_STICKY
        }
        acquireLocks()
        running = true
        return START_NOT_STICKY
    }

    /**
     * Both onTimeout overloads are platform callbacks for the foreground service time limit; both
     * stop the service the same way.
     */
    override fun onTimeout(startId: Int) {
        stopSelfCleanly()
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        Log.w(TAG, "dataSync time limit reached; stopping foreground service")
        stopSelfCleanly()
    }

    override fun onDestroy() {
        releaseLocks()
        running = false
        // Cleared only if it still points to this service, so a newer instance is not unset.
        if (instance === this) instance = null
        super.onDestroy()
    }

    /** Re-arm the wake lock's auto-release timeout. */
    private fun renewWakeLock() {
        try {
            // Called on every apply while the service is running, so the 600_000 ms (10 minute)
            // cap counts from the most recent state change.
            wakeLock?.acquire(WAKE_LOCK_TIMEOUT_MS)
        } catch (_: Exception) {}
    }

    private fun stopSelfCleanly() {
        // Locks are released and running is cleared before the service stops, so the next apply
        // sees no running service and can start a new one.
        releaseLocks()
        running = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun acquireLocks() {
        // The null checks keep existing locks on a repeat call instead of creating second ones.
        if (wakeLock == null) {
            wakeLock =
                    (getSystemService(Context.POWER_SERVICE) as? PowerManager)
                            ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WeltaRel:transfers")
                            ?.apply {
                                // Not reference counted, so the single release in releaseLocks
                                // frees the lock however many times renewWakeLock has re-acquired
                                // it.
                                setReferenceCounted(false)
                                // acquire(timeout) self-releases unless
                                // renewWakeLock re-arms it.
                                acquire(WAKE_LOCK_TIMEOUT_MS)
                            }
        }
        if (wifiLock == null) {
            // WIFI_MODE_FULL_HIGH_PERF asks the platform to keep Wi-Fi in its high-performance
            // mode while the lock is held.
            wifiLock =
                    (applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)
                            ?.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "WeltaRel:transfers")
                            ?.apply {
                                setReferenceCounted(false)
                                acquire()
                            }
        }
    }

    private fun releaseLocks() {
        try {
            // Released only if still held, because the wake lock may already have released itself
            // when its timeout ran out.
            wakeLock?.takeIf { it.isHeld }?.release()
        } catch (_: Exception) {}
        try {
            wifiLock?.takeIf { it.isHeld }?.release()
        } catch (_: Exception) {}
        // Cleared so the next acquireLocks call creates fresh locks.
        wakeLock = null
        wifiLock = null
    }
}
