package expo.modules.pclinknet

import android.content.Context

/**
 * Everything the native network layer needs to know on its own, without JavaScript,
 * kept in native storage so it can be read before React has started.
 *
 * The master switch is written with `commit()` so it is on disk before the function
 * returns; the other values use `apply()`.
 */
object NetPrefs {

  /**
   * Every value lives in this one private file. Readers that find no value fall back to their own
   * default.
   */
  private const val PREFS = "calvotia_net"
  private const val KEY_WIFI_ONLY = "wifiOnly"
  private const val KEY_LICENSED = "licensed"
  private const val KEY_MASTER_ON = "masterOn"
  private const val KEY_NEED_PREFIX = "need."
  private const val KEY_LINK_PEER = "linkPeer"
  // Whether a PC has ever been paired into this phone.
  private const val KEY_PAIRED = "hasPairedPc"

  /** Whether a PC has been paired into this phone. Defaults to false. */
  fun hasPairedPc(context: Context): Boolean =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_PAIRED, false)

  /**
   * apply() makes the value visible to reads in this process at once and writes it to disk later.
   */
  fun setPairedPc(context: Context, value: Boolean) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit().putBoolean(KEY_PAIRED, value).apply()
  }

  /** Whether this PC-receiving link is licensed. */
  fun isLicensed(context: Context): Boolean =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_LICENSED, false)

  fun setLicensed(context: Context, value: Boolean) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit().putBoolean(KEY_LICENSED, value).apply()
  }

  /**
   * The MASTER switch: whether the phone keeps its link running at all.
   *
   * Defaults to true. Stored with `commit()` so the value is on disk before this
   * returns.
   */
  fun isMasterOn(context: Context): Boolean =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_MASTER_ON, true)

  /**
   * commit() writes on the calling thread before returning. Its success result is ignored.
   */
  fun setMasterOn(context: Context, value: Boolean) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit().putBoolean(KEY_MASTER_ON, value).commit()
  }

  /** Which PC the automatic link goes to; empty when none is set. */
  fun linkPeer(context: Context): String =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .getString(KEY_LINK_PEER, "") ?: ""

  /**
   * An empty string stands for "no peer", because linkPeer returns that when nothing is stored.
   */
  fun setLinkPeer(context: Context, value: String) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit().putString(KEY_LINK_PEER, value).apply()
  }

  /**
   * Whether anything needs the link kept alive in the background: TRUE when any
   * `need.*` key is true. No `need.*` key set means nothing needs it.
   */
  fun needsBackground(context: Context): Boolean =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).all.any { (k, v) ->
      k.startsWith(KEY_NEED_PREFIX) && v == true
    }

  /** Set one named need switch, stored under `need.<name>`. */
  fun setNeed(context: Context, name: String, on: Boolean) {
    // Switching a need off stores false rather than removing the key. needsBackground counts only
    // true, so that is the same as never set.
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit().putBoolean(KEY_NEED_PREFIX + name, on).apply()
  }

  /**
   * The user's Wi-Fi-only setting, mirrored to native storage. Default [false].
   */
  fun isWifiOnly(context: Context): Boolean =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_WIFI_ONLY, false)

  fun setWifiOnly(context: Context, value: Boolean) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit().putBoolean(KEY_WIFI_ONLY, value).apply()
  }
}
