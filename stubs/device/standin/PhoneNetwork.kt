// Stand-in for the phone's radios (stubs/): puts the Robolectric phone on one network of a given
// transport, or on none, and tells the registered network callbacks as Android would.
package standin

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

object PhoneNetwork {
  /** [transport] is a NetworkCapabilities.TRANSPORT_* value; null means no network at all. */
  fun set(context: Context, transport: Int?) {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val s = shadowOf(cm)
    val gone = cm.allNetworks.toList()
    s.clearAllNetworks()
    s.setActiveNetworkInfo(null)
    for (n in gone) for (cb in s.networkCallbacks.toList()) cb.onLost(n)
    if (transport == null) return
    val type = when (transport) {
      NetworkCapabilities.TRANSPORT_WIFI -> ConnectivityManager.TYPE_WIFI
      NetworkCapabilities.TRANSPORT_ETHERNET -> ConnectivityManager.TYPE_ETHERNET
      else -> ConnectivityManager.TYPE_MOBILE
    }
    val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)
    val net = ShadowNetwork.newInstance(type)
    s.addNetwork(net, info)
    s.setActiveNetworkInfo(info)
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addTransportType(transport)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    s.setNetworkCapabilities(net, caps)
    val link = LinkProperties().apply {
      interfaceName = when (type) { ConnectivityManager.TYPE_WIFI -> "wlan0"; ConnectivityManager.TYPE_ETHERNET -> "eth0"; else -> "rmnet0" }
    }
    s.setLinkProperties(net, link)
    for (cb in s.networkCallbacks.toList()) {
      cb.onAvailable(net)
      cb.onCapabilitiesChanged(net, caps)
      cb.onLinkPropertiesChanged(net, link)
    }
  }
}
