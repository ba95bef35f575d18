package expo.modules.downloadssaver

import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.net.URI

/**
 * Reaches the optional calvotia-net add-on's engine by reflection, so WeltaRel compiles and runs
 * whether or not the add-on is installed. The engine class is looked up by name once; with no
 * add-on every call here reports "unavailable" (no port, a default session, empty or null reasons),
 * so a caller never needs to ask first.
 *
 * [portFor] maps a [peer] to a local port, and [resolveBaseUrl] rewrites a saved address to
 * `127.0.0.1:<port>` on the scheme of the saved address.
 */
object NetBridge {

  /**
   * Only one look-up is ever made; once [checked] is set, a failed look-up is not retried for the
   * life of the process.
   */
  private const val TAG = "WeltaRelNetBridge"

  private const val ENGINE = "expo.modules.pclinknet.NetEngine"

  /** The one engine instance, resolved once. Null when the add-on is not installed. */
  @Volatile
  private var engine: Any? = null
  @Volatile
  private var checked = false

  private fun engine(): Any? {
    if (checked) return engine
    synchronized(this) {
      if (checked) return engine
      engine = try {
        val cls = Class.forName(ENGINE)
        // A Kotlin `object` keeps its single instance in a static `INSTANCE` field, so `get(null)`
        // reads it without an instance.
        cls.getField("INSTANCE").get(null)
      } catch (t: Throwable) {
        Log.i(TAG, "calvotia-net engine not present: ${t.message}")
        null
      }
      // Set only once the engine is known, so a caller that skips the lock never reads it unset.
      checked = true
    }
    return engine
  }

  /** True when the add-on engine is present. */
  fun available(): Boolean = engine() != null

  /**
   * The local port for [peer], or 0 when the engine is absent, [peer] is blank or the call fails.
   * May block for up to [timeoutMs].
   */
  fun portFor(context: Context, peer: String, timeoutMs: Long = 8_000): Int {
    val e = engine() ?: return 0
    // A blank peer never reaches the engine.
    if (peer.isBlank()) return 0
    return try {
      // The engine's Kotlin `Long` parameter is a primitive `long` on the JVM, so the lookup needs
      // `Long.TYPE`; the boxed class would not match.
      val m = e.javaClass.getMethod(
        "portFor",
        Context::class.java,
        String::class.java,
        java.lang.Long.TYPE,
      )
      (m.invoke(e, context.applicationContext, peer, timeoutMs) as? Int) ?: 0
    } catch (t: Throwable) {
      Log.w(TAG, "portFor failed: ${t.message}")
      0
    }
  }

  /**
   * Asks the engine to make sure it is running, waiting up to [timeoutMs]. False when the engine is
   * absent or the call fails.
   */
  fun ensureStarted(context: Context, timeoutMs: Long = 8_000): Boolean {
    val e = engine() ?: return false
    return try {
      val m = e.javaClass.getMethod(
        "ensureStarted",
        Context::class.java,
        java.lang.Long.TYPE,
      )
      (m.invoke(e, context.applicationContext, timeoutMs) as? Boolean) ?: false
    } catch (t: Throwable) {
      Log.w(TAG, "ensureStarted failed: ${t.message}")
      false
    }
  }

  /**
   * Calls [name] on the add-on engine, returning its result, or null when the add-on is absent or
   * the call fails.
   */
  private fun engineCall(name: String, types: Array<Class<*>>, vararg args: Any?): Any? {
    val e = engine() ?: return null
    return try {
      // `getMethod` finds public methods only, with exactly these parameter types. Unit methods
      // also return null, so null does not tell failure from success.
      e.javaClass.getMethod(name, *types).invoke(e, *args)
    } catch (t: Throwable) {
      Log.w(TAG, "$name failed: ${t.message}")
      null
    }
  }

  /**
   * The master switch as the add-on's preferences hold it. Reads as ON when the add-on is absent
   * or the value cannot be read.
   */
  fun masterOn(context: Context): Boolean {
    // Reading ON without the add-on lets [resolveBaseUrl] hand back saved addresses unchanged.
    if (!available()) return true
    return try {
      // NetPrefs is looked up by name on every call; only the engine is cached.
      val prefs = Class.forName("expo.modules.pclinknet.NetPrefs")
        .getField("INSTANCE").get(null)
      prefs.javaClass.getMethod("isMasterOn", Context::class.java)
        .invoke(prefs, context.applicationContext) as? Boolean ?: true
    } catch (t: Throwable) {
      true
    }
  }

  /** Whether the add-on is set to Wi-Fi only. False when the add-on is absent or the value cannot be read. */
  fun isWifiOnly(context: Context): Boolean {
    if (!available()) return false
    return try {
      val prefs = Class.forName("expo.modules.pclinknet.NetPrefs")
        .getField("INSTANCE").get(null)
      prefs.javaClass.getMethod("isWifiOnly", Context::class.java)
        .invoke(prefs, context.applicationContext) as? Boolean ?: false
    } catch (t: Throwable) {
      false
    }
  }

  /**
   * The engine's reading of where the connection stands. Reads as "connected" without the add-on,
   * and as "stopped" or "off" (by the master switch) when the engine gives no usable snapshot.
   */
  fun session(context: Context): Session {
    if (!available()) {
      return Session("connected", "", "", 0)
    }
    val raw = engineCall("sessionJson", arrayOf(Context::class.java), context.applicationContext)
    // Null, blank or malformed JSON parses to null, and then the phase comes from the master
    // switch.
    return Session.parse(raw as? String)
      ?: Session(phase = if (masterOn(context)) "stopped" else "off", reason = "", step = "", endsAt = 0)
  }

  /** Asks the engine to connect; [why] is passed along to the engine. */
  fun connect(context: Context, why: String = "widget") {
    engineCall("connect", arrayOf(Context::class.java, java.lang.String::class.java), context.applicationContext, why)
  }

  /** Tells the engine the connection is in doubt. */
  fun doubt(context: Context) {
    engineCall("connectionDoubt", arrayOf(Context::class.java), context.applicationContext)
  }

  /** Tells the engine the connection was just seen to work. */
  fun proof() {
    engineCall("connectionProof", arrayOf())
  }

  /** Declares or withdraws, under [name], a need for the connection in the background. */
  fun setBackgroundNeed(context: Context, name: String, on: Boolean) {
    engineCall(
      "setBackgroundNeed",
      arrayOf(Context::class.java, java.lang.String::class.java, java.lang.Boolean.TYPE),
      context.applicationContext,
      name,
      on,
    )
  }

  /** Sets or releases a hold on the connection under [name]. */
  fun hold(context: Context, name: String, on: Boolean) {
    engineCall(
      "hold",
      arrayOf(Context::class.java, java.lang.String::class.java, java.lang.Boolean.TYPE),
      context.applicationContext,
      name,
      on,
    )
  }

  /** Records that the connection was just in use. */
  fun touch(context: Context) {
    engineCall("touch", arrayOf(Context::class.java), context.applicationContext)
  }

  /** Why there is no connection to [peer], or "" when the engine gives none. */
  fun offlineReason(context: Context, peer: String): String {
    val raw = engineCall(
      "offlineReason",
      arrayOf(Context::class.java, java.lang.String::class.java),
      context.applicationContext,
      peer,
    )
    return raw as? String ?: ""
  }

  /** Turns the master switch on. */
  fun setMasterOn(context: Context) {
    // This always passes true; nothing here turns the switch off.
    engineCall("setMaster", arrayOf(Context::class.java, java.lang.Boolean.TYPE), context.applicationContext, true)
  }

  /** Sets whether the connection may only use Wi-Fi. */
  fun setWifiOnly(context: Context, value: Boolean) {
    engineCall(
      "setWifiOnly",
      arrayOf(Context::class.java, java.lang.Boolean.TYPE),
      context.applicationContext,
      value,
    )
  }

  /** Why the link went down, or null when the engine gives no reason. */
  fun dropReason(context: Context): String? {
    // Any non-String result also reads as null.
    return engineCall("dropReason", arrayOf(Context::class.java), context.applicationContext) as? String
  }

  /** The engine's quick drop reason, or null when it gives none. */
  fun quickDropReason(context: Context): String? {
    return engineCall("quickDropReason", arrayOf(Context::class.java), context.applicationContext) as? String
  }

  /** The engine's path key for [peer], or "" when there is none. */
  fun pathKey(context: Context, peer: String): String {
    val raw = engineCall(
      "pathKey",
      arrayOf(Context::class.java, java.lang.String::class.java),
      context.applicationContext,
      peer,
    )
    return raw as? String ?: ""
  }

  /**
   * Resolves a saved address into the one to dial now. `null` when the master switch is off or no
   * port is known for [peer]; [savedBaseUrl] unchanged when there is no [peer]; otherwise
   * `127.0.0.1` on the peer's local port, keeping the saved scheme.
   */
  fun resolveBaseUrl(context: Context, savedBaseUrl: String, peer: String?): String? {
    // The master switch is checked before [peer], so switching it off blocks saved addresses with
    // no peer too.
    val master = masterOn(context)
    if (!master) return null
    if (peer.isNullOrBlank()) return savedBaseUrl

    // Can block for up to portFor's default 8000 ms.
    val p = portFor(context, peer)
    if (p <= 0) return null

    return try {
      // URI throws on a malformed address, and an address without a scheme gives null; both fall
      // back to http.
      val scheme = URI(savedBaseUrl).getScheme() ?: "http"
      "$scheme://127.0.0.1:$p"
    } catch (_: Exception) {
      "http://127.0.0.1:$p"
    }
  }

  /** The engine's reading of where the connection stands. */
  data class Session(val phase: String, val reason: String, val step: String, val endsAt: Long) {
    val connected get() = phase == "connected"
    /**
     * Any other phase, such as "stopped" or "off", is neither connected nor attempting.
     */
    val attempting get() = phase == "starting" || phase == "finding" ||
      phase == "connecting" || phase == "reconnecting"

    companion object {
      fun parse(json: String?): Session? {
        if (json.isNullOrBlank()) return null
        return try {
          // `optString` gives "" and `optLong` gives 0 for missing keys, so only JSON that will
          // not parse yields null.
          val o = JSONObject(json)
          Session(
            phase = o.optString("phase"), reason = o.optString("reason"),
            step = o.optString("step"), endsAt = o.optLong("endsAt"),
          )
        } catch (_: Exception) {
          null
        }
      }
    }
  }
}
