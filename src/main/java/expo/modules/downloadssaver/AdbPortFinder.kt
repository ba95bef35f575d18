/*
 * Watches mDNS for this phone's ADB TLS pairing and connect services and sends the ports to the PC
 * described by the config from ClipboardSync.load. Found services go into a queue and are resolved
 * one at a time. Only a service whose address belongs to this phone sets a port. All work runs on
 * posts to the main looper. A repeating tick re-reports every 15 seconds, and an auto-stop ends
 * discovery ten minutes after the latest start call.
 */
package expo.modules.downloadssaver

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log

import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections

import org.json.JSONObject

/**
 * Watches mDNS for this phone's Wireless Debugging pairing/connect ports and
 * reports them, together with the phone's Wi-Fi address, to the paired PC.
 */
object AdbPortFinder {
  private const val TAG = "WeltaRelAdbFinder"
  private const val PAIRING = "_adb-tls-pairing._tcp"
  private const val CONNECT = "_adb-tls-connect._tcp"
  /**
   * 10 × 60 × 1000 = 600,000 ms, measured from the most recent start call.
   */
  private const val RUN_MS = 10 * 60 * 1000L

  /**
   * Written on the main looper but read by status from any thread, so the field is volatile.
   */
  @Volatile var pairingPort: Int? = null

  @Volatile var connectPort: Int? = null

  @Volatile var lastSent = 0L
    private set

  @Volatile var lastError: String? = null
    private set

  @Volatile var running = false
    private set

  private var nsd: NsdManager? = null
  private var appCtx: Context? = null
  private val listeners = ArrayList<NsdManager.DiscoveryListener>()
  private val main = Handler(Looper.getMainLooper())
  /**
   * True while one resolveService call is outstanding; resolveNext checks it so only one resolve
   * is ever in flight.
   */
  private var resolving = false
  private val resolveQueue = ArrayDeque<NsdServiceInfo>()

  /**
   * Cancels the tick, stops each registered listener and empties the queue. Setting running to
   * false makes resolve callbacks that arrive later stop at resolveNext's guard.
   */
  private val stopTask =
    Runnable {
      main.removeCallbacks(tick)
      listeners.forEach {
        try {
          nsd?.stopServiceDiscovery(it)
        } catch (_: Exception) {
        }
      }
      listeners.clear()
      resolveQueue.clear()
      resolving = false
      running = false
    }

  /**
   * Re-posts itself only while running. Stopping needs both the running check and removeCallbacks,
   * because a tick may already be queued.
   */
  private val tick =
    object : Runnable {
      override fun run() {
        if (!running) return
        report()
        main.postDelayed(this, 15_000)
      }
    }

  /**
   * Any failure to read the setting counts as off.
   */
  fun wirelessDebuggingOn(ctx: Context): Boolean = try {
    Settings.Global.getInt(ctx.contentResolver, "adb_wifi_enabled", 0) == 1
  } catch (_: Exception) {
    false
  }

  /**
   * Calling this again while running does not restart discovery. It pushes the ten-minute deadline
   * out and reports again at once.
   */
  fun start(ctx: Context) {
    main.post {
      appCtx = ctx.applicationContext
      // Always (re)arm the auto-stop, also when discovery is already running.
      main.removeCallbacks(stopTask)
      main.postDelayed(stopTask, RUN_MS)
      if (running) {
        report() // re-report what we know; keep watching
        return@post
      }
      running = true
      lastError = null
      pairingPort = null
      connectPort = null
      nsd = ctx.applicationContext.getSystemService(Context.NSD_SERVICE) as NsdManager
      for (type in listOf(PAIRING, CONNECT)) {
        val l = listener(type)
        try {
          nsd?.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, l)
          // A listener is kept only if discoverServices did not throw, so stopTask only stops
          // listeners that were registered.
          listeners.add(l)
        } catch (e: Exception) {
          lastError = "Discovery failed: ${e.message}"
        }
      }
      main.post(tick)
    }
  }

  fun stop(): Boolean = main.post(stopTask)

  private fun listener(type: String): NsdManager.DiscoveryListener =
    object : NsdManager.DiscoveryListener {
      override fun onDiscoveryStarted(s: String) {}

      override fun onServiceLost(s: NsdServiceInfo) {
        // Drop the pairing port once its service disappears; the connect
        // port is kept.
        if (s.serviceType.contains("pairing"))
          main.post {
            pairingPort = null
            report()
          }
      }

      override fun onDiscoveryStopped(s: String) {}

      // Runs on the NsdManager callback thread, not through main; lastError is volatile.
      override fun onStartDiscoveryFailed(s: String, code: Int) {
        lastError = "Discovery failed ($code)"
      }

      override fun onStopDiscoveryFailed(s: String, code: Int) {}

      override fun onServiceFound(s: NsdServiceInfo) {
        // Resolve through a serial queue, one service at a time.
        main.post {
          resolveQueue.addLast(s)
          resolveNext()
        }
      }
    }

  /**
   * Example: if two services are found together, the second waits in resolveQueue until the first
   * one's callback clears resolving and calls this again.
   */
  private fun resolveNext() {
    if (resolving || !running) return
    val s = resolveQueue.removeFirstOrNull() ?: return
    resolving = true
    try {
      nsd?.resolveService(
        s,
        object : NsdManager.ResolveListener {
          override fun onResolveFailed(si: NsdServiceInfo, code: Int) {
            main.post {
              resolving = false
              resolveNext()
            }
          }

          override fun onServiceResolved(si: NsdServiceInfo) {
            main.post {
              resolving = false
              // From API 34 a service can carry several addresses; older versions expose a single
              // host.
              val hosts =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                  si.hostAddresses
                else listOfNotNull(si.host)
              // Only trust an address that belongs to this phone.
              val loop = hosts.firstOrNull { isThisPhone(it) }
              // A service with no local address is skipped and leaves both ports unchanged.
              if (loop != null) {
                if (si.serviceType.contains("pairing")) pairingPort = si.port
                else connectPort = si.port
                report()
              }
              resolveNext()
            }
          }
        }
      )
    } catch (_: Exception) {
      resolving = false
      // Posted rather than called directly, so a run of entries that throw does not build up
      // recursion.
      main.post { resolveNext() }
    }
  }

  /**
   * Compares against every address on every interface. An enumeration error counts as not this
   * phone.
   */
  private fun isThisPhone(addr: InetAddress): Boolean {
    try {
      if (addr.isLoopbackAddress) return true
      for (ni in Collections.list(NetworkInterface.getNetworkInterfaces()))
        for (a in Collections.list(ni.inetAddresses))
          if (a == addr) return true
    } catch (_: Exception) {}
    return false
  }

  /** Push the current ports (+Wi-Fi address) to the paired PC. */
  private fun report() {
    // Without an app context or a stored config, nothing is sent.
    val ctx = appCtx ?: return
    val cfg = ClipboardSync.load(ctx) ?: return
    val lanIp = wifiIpv4()
    val body =
      JSONObject()
        .put("pairingPort", pairingPort ?: JSONObject.NULL)
        .put("connectPort", connectPort ?: JSONObject.NULL)
        .put("wirelessOn", wirelessDebuggingOn(ctx))
        .put("name", listOf(Build.MANUFACTURER, Build.MODEL).joinToString(" "))
        .put("lanIp", lanIp ?: JSONObject.NULL)
        .toString()
    // The request runs on a new thread so the main looper never blocks on the network. Only a 2xx
    // response updates lastSent.
    Thread {
        try {
          val (code, _) =
            ClipboardSync.request(
              cfg, "POST", "/api/phone-adb/hint", body, 5000, 6000, ctx
            )
          if (code in 200..299) lastSent = System.currentTimeMillis() else lastError = if (code == 404) "Update PC Link on your PC" else "PC answered $code"
        } catch (e: Exception) {
          Log.w(TAG, "hint not sent: ${e.message}")
        }
      }
      .start()
  }

  /** The phone's own Wi-Fi IPv4 address, taken only from interfaces named
   * `wlan*` or `ap*`; null when there is none. */
  private fun wifiIpv4(): String? {
    try {
      Collections.list(NetworkInterface.getNetworkInterfaces())
        .filter { it.isUp && !it.isLoopback && !it.isVirtual }
        .filter {
          val n = it.name.lowercase()
          n.startsWith("wlan") || n.startsWith("ap")
        }
        .flatMap { Collections.list(it.inetAddresses) }
        .firstOrNull {
          !it.isLoopbackAddress && it.isSiteLocalAddress && it.hostAddress?.contains(':') == false
        }
        ?.let {
          return it.hostAddress
        }
    } catch (_: Exception) {}
    return null
  }

  /**
   * sentAt is 0.0 until the first successful report.
   */
  fun status(ctx: Context): Map<String, Any?> = mapOf(
    "running" to running,
    "wirelessOn" to wirelessDebuggingOn(ctx),
    "pairingPort" to pairingPort,
    "connectPort" to connectPort,
    "sentAt" to lastSent.toDouble(),
    "error" to lastError
  )

}
