// The start (stubs/): Android creates MainApplication and launches MainActivity, here under
// Robolectric with the project's manifest and resources; the PC stand-in runs on 127.0.0.1. Then a
// short example plays the JavaScript bundle's part: it calls the app's modules (CalvotiaNet and
// DownloadsSaver, as the host creates them from the package list) by name and prints each call's
// result and each event the modules send. Run it with the README's command;
// -Dcode=... pairs with a code of your own instead of one the PC stand-in makes.
package standin

import android.net.NetworkCapabilities
import android.os.Looper
import com.weltarel.calvotia.MainActivity
import expo.modules.kotlin.ModuleHost
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {
  @Test
  fun start() {
    val pc = PcStandIn().start()
    AndroidKeyStoreStandIn.install()
    val app = RuntimeEnvironment.getApplication()
    PhoneNetwork.set(app, NetworkCapabilities.TRANSPORT_WIFI)
    println("app: ${app.javaClass.name} started; PC stand-in \"${pc.name}\" on ${pc.address}")
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    println("activity: ${activity.javaClass.simpleName} open")

    val hosts = ModuleHost.forApp(app).associateBy { it.name }
    hosts.values.forEach { h -> h.listeners.add { name, body -> println("  event $name $body") } }
    fun js(fn: String, vararg args: Any?, module: String = "CalvotiaNet") {
      val host = hosts.getValue(module)
      val result = try { host.call(fn, *args) } catch (e: Exception) { "rejected: ${e.message}" }
      shadowOf(Looper.getMainLooper()).idle()
      println("${host.name}.$fn(${args.joinToString()}) -> $result")
    }
    js("pair", System.getProperty("code")?.takeIf { it.isNotBlank() } ?: pc.newPairingCode())
    js("isSetUp")
    js("connect", "example")
    Thread.sleep(1500)
    js("session")
    js("setWifiOnly", true)
    js("status")
    js("setServers", JSONArray().put(JSONObject().put("id", "pc").put("name", pc.name).put("ip", "127.0.0.1")
      .put("port", pc.port).put("token", pc.token)).toString(), "phone-1", module = "DownloadsSaver")
    js("clipboardShortError", module = "DownloadsSaver")
    hosts.values.forEach { it.destroy() }
    pc.stop()
  }
}
