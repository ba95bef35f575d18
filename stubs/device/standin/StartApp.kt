// The start (stubs/): Android creates MainApplication and launches MainActivity, here under
// Robolectric with the project's manifest and resources; the PC stand-in runs on 127.0.0.1. Then a
// short example plays the JavaScript bundle's part: it calls the CalvotiaNet module by name and
// prints each call's result and each event the module sends. Run it with the README's command;
// -Dcode=... pairs with a code of your own instead of one the PC stand-in makes.
package standin

import android.net.NetworkCapabilities
import android.os.Looper
import com.weltarel.calvotia.MainActivity
import expo.modules.kotlin.ModuleHost
import expo.modules.pclinknet.CalvotiaNetModule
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

    val host = ModuleHost(app, CalvotiaNetModule()).create()
    host.listeners.add { name, body -> println("  event $name $body") }
    fun js(fn: String, vararg args: Any?) {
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
    host.destroy()
    pc.stop()
  }
}
