package expo.modules.pclinknet

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Wake-on-off, the phone side: fetch our FCM token and hand it to the core, so the
 * sign-up service can push us when the PC comes online. The integration is one call
 * (RegisterPush); everything else is a token in a prefs file.
 *
 * If Firebase is absent or broken, every entry here degrades to a clean no-op.
 */
object PcPush {
    private const val TAG = "CalvotiaPush"
    private const val PREFS = "calvotia_push"
    private const val K_TOKEN = "token"
    private const val K_SENT = "sentToken"
    private const val K_SENT_AT = "sentAt"
    // Re-hand the token at least this often even if it did not look changed, so a
    // registration that expired on the server is rebuilt.
    private const val RESEND_MS = 7L * 24 * 60 * 60 * 1000

    private fun prefs(c: Context) =
        c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Whether a Firebase app is available to mint a token at all. Without one
     *  the whole feature stays dark. */
    fun available(context: Context): Boolean = try {
        // Throwable, so missing Firebase classes count as unavailable rather than crashing.
        FirebaseApp.getApps(context.applicationContext).isNotEmpty()
    } catch (_: Throwable) { false }

    /** A freshly minted FCM token arrived (a first install or a rotation).
     *  Keep it and hand it over if the master switch and a paired PC exist. */
    fun onNewToken(context: Context, token: String) {
        // apply updates the in-memory prefs at once, so ensureRegistered reads the new token.
        prefs(context).edit().putString(K_TOKEN, token).apply()
        ensureRegistered(context)
    }

    /** Hand the token to the core when every precondition holds and it changed since
     *  we last sent it. Safe to call often: a wrong precondition is a quiet no-op.
     *  The hand-over itself runs on its own thread -- RegisterPush blocks on the
     *  sign-up service. */
    fun ensureRegistered(context: Context) {
        val app = context.applicationContext
        if (!NetPrefs.isMasterOn(app) || !NetPrefs.hasPairedPc(app) || !available(app)) return
        val p = prefs(app)
        val token = p.getString(K_TOKEN, "") ?: ""
        if (token.isBlank()) {
            // Not minted yet. Ask and let onNewToken do the send: one place, so it
            // runs the same delivery.
            try {
                // On success onNewToken calls back into ensureRegistered with a non-blank token.
                FirebaseMessaging.getInstance().token
                    .addOnSuccessListener { if (!it.isNullOrBlank()) onNewToken(app, it) }
            } catch (e: Throwable) {
                Log.w(TAG, "no Firebase token yet: ${e.message}")
            }
            return
        }

        // The registration is per node: the node + the token is the hash. Skip the
        // hand-over while the engine has no node name, and re-send when the token OR
        // the node changes, or when the last send is too old.
        var node = ""
        try {
            node = NetEngine.get(app).hostname()
        } catch (_: Throwable) { return }
        if (node.isBlank()) return
        // e.g. node "n1" and token "t" give "n1|t".
        val hash = "$node|$token"
        val sent = p.getString(K_SENT, "") ?: ""
        // With no send recorded, sentAt reads 0, so it counts as stale.
        val stale = System.currentTimeMillis() - p.getLong(K_SENT_AT, 0L) >= RESEND_MS
        if (sent == hash && !stale) return

        // registerPush may block on the sign-up service; never stall the caller's thread.
        Thread {
            try {
                val err = NetEngine.get(app).registerPush(token)
                // A null or blank error means success; nothing is recorded on failure, so the next
                // call retries.
                if (err.isNullOrBlank()) {
                    prefs(app).edit()
                        .putString(K_SENT, hash)
                        .putLong(K_SENT_AT, System.currentTimeMillis())
                        .apply()
                    Log.i(TAG, "wake-up token handed to the sign-up service")
                } else {
                    Log.w(TAG, "could not hand over the wake-up token: $err")
                }
            } catch (e: Throwable) {
                Log.w(TAG, "could not hand over the wake-up token: ${e.message}")
            }
        }.apply { isDaemon = true; name = "calvotia-push" }.start()
    }

    /** Tell the service to forget our wake-up token, so the app stops being woken.
     *  Best-effort. */
    fun unregister(context: Context) {
        val app = context.applicationContext
        // Nothing recorded as sent, so there is nothing to remove.
        if ((prefs(app).getString(K_SENT, "") ?: "").isBlank()) return
        try {
            // An empty token asks the service to forget us; this one runs on the caller's thread.
            val err = NetEngine.get(app).registerPush("")
            if (err.isNullOrBlank()) {
                // The stored token is kept; with the sent record gone, a later ensureRegistered
                // sends it again.
                prefs(app).edit().remove(K_SENT).remove(K_SENT_AT).apply()
            }
        } catch (e: Throwable) {
            Log.w(TAG, "could not remove the wake-up token: ${e.message}")
        }
    }
}
