package expo.modules.pclinknet

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import calvotia.online.net.ldmobile.Net
import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * Gives the core the phone's real network, as Android reports it: the interfaces,
 * their addresses, and the default route.
 */
object NetworkSnapshot {
    private const val TAG = "CalvotiaNet"

    // What we last handed the core, so it is asked only when the network really
    // changes. Re-asking it on no grounds repeats its cost for nothing.
    private var lastNet: Net? = null
    /**
     * Paired with lastNet by identity, so a new Net instance gets the snapshot even when the JSON
     * is unchanged.
     */
    private var lastJson: String? = null

    // The kind of the network carrying the link, as last seen by the network
    // callback, so a transport change is acted on once.
    @Volatile private var lastTransport: String? = null

    /** A listener for the link moving -- it sheds one transport and comes up on
     * another. The argument is the new transport (wifi / ethernet / cellular /
     * other, or none). Fired from the network callback thread. */
    @Volatile var listener: ((String) -> Unit)? = null

    // Whether the network callbacks are registered; they are registered once.
    @Volatile private var watching = false

    /**
     * Order matters: a network with both wifi and cellular transports is reported as wifi.
     */
    private fun kindOf(caps: NetworkCapabilities): String = when {
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
        else -> "other"
    }

    /** A network that really carries the link: not a VPN, and one that has
     * internet capability. */
    private fun isReal(caps: NetworkCapabilities?): Boolean {
        // Null capabilities, as for a network that vanished between listing and query, count as
        // not real.
        if (caps == null) return false
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * The transport carrying the link: wifi, ethernet, cellular or other, else "none".
     * The default network wins if it is real; otherwise the best real one among
     * all.
     */
    fun transport(context: Context): String {
        // Any failure, or no ConnectivityManager, yields "other"; "none" comes only after every
        // network was checked and none was real.
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                as? ConnectivityManager ?: return "other"
            cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
                ?.takeIf { isReal(it) }?.let { return kindOf(it) }
            // A lower index wins: with real cellular and wifi networks both up, the result is
            // wifi.
            val rank = listOf("wifi", "ethernet", "cellular", "other")
            var best: String? = null
            for (n in cm.allNetworks) {
                val caps = cm.getNetworkCapabilities(n)
                if (!isReal(caps)) continue
                // isReal returned false for null, so caps is non-null here.
                val kind = kindOf(caps!!)
                if (best == null || rank.indexOf(kind) < rank.indexOf(best)) best = kind
            }
            best ?: "none"
        } catch (e: Exception) {
            "other"
        }
    }

    /**
     * On failure, the interfaces gathered so far are kept and the default interface and gateway
     * stay empty strings.
     */
    fun build(context: Context): String {
        val ifaces = JSONArray()
        var defDev = ""
        var defGw = ""
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE)
            as? ConnectivityManager
        if (cm != null) {
            try {
                val active = cm.activeNetwork
                val seen = HashSet<String>()
                // The network carrying the traffic first, so on a name collision
                // the live interface is the one that records.
                val networks = ArrayList<Network?>()
                if (active != null) networks.add(active)
                val restN = ArrayList<Network?>()
                // The active network is left out here so it is not listed twice.
                for (n in cm.allNetworks) if (n != active) restN.add(n)
                // A fixed order by name keeps the JSON string identical between calls when nothing
                // changed, which push relies on to skip repeats.
                networks.addAll(restN.sortedBy { cm.getLinkProperties(it)?.interfaceName ?: "" })
                // Interfaces without a known index get made-up ones from 100 upwards.
                val noIndex = intArrayOf(100)
                for (n in networks) {
                    val lp = cm.getLinkProperties(n) ?: continue
                    val name = lp.interfaceName ?: continue
                    // A repeated interface name is skipped; the first one, the active network's,
                    // is kept.
                    if (!seen.add(name)) continue
                    // Defaults used when the interface lookup returns null or throws.
                    var index = 0; var mtu = 0; var mc = true; var p2p = false; var up = true
                    try {
                        NetworkInterface.getByName(name)?.let {
                            index = it.index; mtu = it.mtu
                            mc = it.supportsMulticast(); p2p = it.isPointToPoint
                            up = it.isUp
                        }
                    } catch (_: Exception) {}
                    // Covers both a failed lookup and a non-positive index: two such interfaces
                    // get 100, then 101.
                    if (index <= 0) index = noIndex[0].also { noIndex[0]++ }
                    // LinkProperties.getMtu exists only from API 29; if it is still zero, 1500 is
                    // written below.
                    if (mtu <= 0 && Build.VERSION.SDK_INT >= 29) mtu = lp.mtu
                    val addrs = JSONArray()
                    for (la in lp.linkAddresses) {
                        val h = la.address.hostAddress ?: continue
                        addrs.put("$h/${la.prefixLength}")
                    }
                    ifaces.put(JSONObject()
                        .put("name", name).put("index", index)
                        .put("mtu", if (mtu > 0) mtu else 1500).put("up", up)
                        .put("loopback", false).put("multicast", mc).put("p2p", p2p)
                        .put("addrs", addrs))
                    // Default interface and gateway come only from the active network. Only an
                    // IPv4 default route with a specific gateway counts, so an IPv6-only route
                    // leaves the gateway empty but still names the interface.
                    if (n == active) {
                        for (r in lp.routes) {
                            val gw = r.gateway
                            if (r.isDefaultRoute && gw is Inet4Address && !gw.isAnyLocalAddress) {
                                defGw = gw.hostAddress ?: ""
                                break
                            }
                        }
                        defDev = name
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "network snapshot failed: ${e.message}")
            }
        }
        return JSONObject()
            .put("interfaces", ifaces)
            .put("defaultInterface", defDev)
            .put("gateway", defGw)
            .toString()
    }

    /**
     * Builds the snapshot and hands it to the core -- but only when it differs from
     * what we already handed over, so a standing callback firing ten times for one
     * change does not ask the binding ten times.
     */
    @Synchronized
    fun push(context: Context, n: Net) {
        try {
            val json = build(context)
            if (json == lastJson && n === lastNet) return
            n.setNetworkState(json)   // hands the core the phone's real network
            // Recorded only after setNetworkState returns, so a hand-over that threw is retried on
            // the next push.
            lastJson = json; lastNet = n
        } catch (e: Exception) {
            Log.w(TAG, "SetNetworkState failed: ${e.message}")
        }
    }

    /**
     * Register once, process-wide, so the core's network is refreshed whenever the
     * phone's networks change. Android's broadcast for this is deprecated; the
     * callback API is not.
     */
    fun watch(context: Context) {
        // Fast path on the volatile flag; the second check under the lock stops two concurrent
        // callers registering twice.
        if (watching) return
        synchronized(this) {
            if (watching) return
            // The callbacks live as long as the process, so they hold the application context, not
            // the caller's.
            val app = context.applicationContext
            try {
                val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE)
                    as? ConnectivityManager ?: return
                // Runs on the callback thread for every event from both registrations; push's
                // dedupe and the transport compare make repeats cheap.
                val poke: () -> Unit = {
                    // Keep the core's network current.
                    if (NetEngine.hasEngine()) push(app, NetEngine.get(app))
                    // Notice the link moving from one transport to another and tell
                    // the session, the engine and the listener.
                    val now = transport(app)
                    if (now != lastTransport) {
                        // Starts null, so the first callback always counts as a change.
                        lastTransport = now
                        PcSession.doubt(app, "the phone's network changed")
                        // In wifi-only mode, reapply the engine's mode for the new transport.
                        if (NetPrefs.isWifiOnly(app)) NetEngine.applyMode(app)
                        // A throwing listener must not break the network callback.
                        try { listener?.invoke(now) } catch (_: Exception) {}
                    }
                }
                // Follow the default network for the whole process lifetime.
                cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(n: Network) = poke()
                    override fun onLost(n: Network) = poke()
                    override fun onLinkPropertiesChanged(n: Network, lp: LinkProperties) = poke()
                })
                // And every other non-VPN internet network coming or going.
                cm.registerNetworkCallback(
                    NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                        .build(),
                    object : ConnectivityManager.NetworkCallback() {
                        override fun onAvailable(n: Network) = poke()
                        override fun onLost(n: Network) = poke()
                    })
                // Set only once both registrations return; a throw leaves it false and is logged.
                watching = true
            } catch (e: Exception) {
                Log.w(TAG, "could not watch the network: ${e.message}")
            }
        }
    }
}
