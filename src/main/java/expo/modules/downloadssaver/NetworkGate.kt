package expo.modules.downloadssaver

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log

/**
 * Watches the device's internet-capable networks through Android's network callbacks, so a fetch
 * can be skipped while there is no network at all.
 *
 * Fails open: when the watcher is not started, could not register, or has not yet heard a callback
 * shortly after starting, [canReach] lets the fetch try.
 */
object NetworkGate {

  private const val TAG = "WeltaRelNetGate"

  /**
   * [callback] and [cm] are only written inside the synchronized start and stop.
   */
  private var callback: ConnectivityManager.NetworkCallback? = null
  private var cm: ConnectivityManager? = null

  private val lock = Any()
  private val nets = HashMap<Network, Info>()

  @Volatile
  private var started = false

  /** When the watcher started, to give the first callback a short grace window. */
  @Volatile
  private var startedAt = 0L

  /** True once any capability callback has been delivered. */
  @Volatile
  internal var gotCallback = false

  /** Whether the watcher is actually registered. False when [start] could not register. */
  @Volatile
  private var healthy = false

  /**
   * A network stays in [nets] while it lacks internet; only onLost removes it.
   */
  private class Info(val internet: Boolean)

  /** Fired whenever the network picture changes. */
  @Volatile
  var onChange: (() -> Unit)? = null

  /** Registers the network callback once. */
  @Synchronized
  fun start(ctx: Context) {
    if (started) return
    try {
      val mgr = ctx.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      val req = NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .build()
      val cb = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, nc: NetworkCapabilities) {
          val hasInternet = nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
          val prev: Int
          val now: Int
          synchronized(lock) {
            // Both fingerprints are taken under one lock, so onChange fires only on a real change,
            // and it runs outside the lock.
            prev = stateKey()
            nets[network] = Info(hasInternet)
            now = stateKey()
          }
          // Set even when the fingerprint did not change; onLost never sets it.
          gotCallback = true
          if (prev != now) onChange?.invoke()
        }

        override fun onLost(network: Network) {
          val prev: Int
          val now: Int
          synchronized(lock) {
            prev = stateKey()
            nets.remove(network)
            now = stateKey()
          }
          if (prev != now) onChange?.invoke()
        }
      }
      mgr.registerNetworkCallback(req, cb)
      cm = mgr
      this.callback = cb
      startedAt = System.currentTimeMillis()
      // Reset so the grace window counts from this start.
      gotCallback = false
      healthy = true
      started = true
    } catch (e: Exception) {
      // Without a watcher, mark it unhealthy so canReach steps aside instead of blocking.
      Log.w(TAG, "network watcher unavailable, polling without it: ${e.message}")
      healthy = false
      // Marked started even on failure, so later start calls do nothing until stop.
      started = true
    }
  }

  @Synchronized
  fun stop() {
    try {
      val c = callback
      if (c != null) cm?.unregisterNetworkCallback(c)
    } catch (_: Exception) {
    }
    callback = null
    cm = null
    synchronized(lock) { nets.clear() }
    started = false
    healthy = false
    // Listeners must be set again after stop.
    onChange = null
  }

  /** A fingerprint of the network picture: whether any network has internet, plus the set of known networks. */
  internal fun stateKey(): Int {
    // Callers hold [lock]. Summing hash codes ignores map order; differing pictures can still
    // share a key and skip onChange. Example: internet on, hash codes 100 and 200 give 31 + 300 =
    // 331.
    val any = nets.values.any { it.internet }
    var k = 0
    for (network in nets.keys) {
      k += network.hashCode()
    }
    return (if (any) 1 else 0) * 31 + k
  }

  /**
   * Whether a fetch to [baseUrl] is worth attempting right now. True when there is no information
   * (watcher off, not registered, or still within its grace window) and whenever any network is
   * known; false only once the callbacks have left no network at all.
   */
  fun canReach(@Suppress("UNUSED_PARAMETER") baseUrl: String): Boolean {
    if (!started) return true // no information: do not block
    if (!healthy) return true // watcher could not register
    // Grace window of 1500 ms after start.
    if (!gotCallback && System.currentTimeMillis() - startedAt < 1500) return true // no callback yet
    return synchronized(lock) {
      when {
        nets.values.any { it.internet } -> true
        nets.isEmpty() -> false
        else -> true
      }
    }
  }

  /** Why a fetch to [baseUrl] should not be attempted, surfaced to the user. */
  fun reasonWhyNot(@Suppress("UNUSED_PARAMETER") baseUrl: String): String = "Waiting for a network"
}
