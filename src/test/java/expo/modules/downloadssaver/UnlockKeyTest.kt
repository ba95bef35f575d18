package expo.modules.downloadssaver

import android.app.Activity
import android.hardware.biometrics.BiometricManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import standin.AndroidKeyStoreStandIn
import standin.BiometricSensorStandIn
import testrig.Rig

/** Job 27: the unlock key, from its creation to a signed challenge the PC accepts. */
@RunWith(RobolectricTestRunner::class)
class UnlockKeyTest {
  private lateinit var rig: Rig

  @After fun tearDown() = rig.close()

  private fun sign(activity: Activity, message: String, prompt: () -> Unit = {}): Pair<String?, String?> {
    var result: Pair<String?, String?>? = null
    UnlockKey.sign(activity, message) { sig, err -> result = sig to err }
    Rig.idle()
    prompt()
    Rig.waitFor(what = "sign result") { result != null }
    return result!!
  }

  @Test
  fun signedChallengeUnlocksThePc() {
    rig = Rig()
    AndroidKeyStoreStandIn.install()
    val key = UnlockKey.create()
    assertEquals(key, UnlockKey.publicKeyBase64())
    val code = UnlockKey.codeFor(key)
    assertTrue(code.matches(Regex("""\d{3} \d{3}""")))
    assertEquals(code, UnlockKey.codeFor(UnlockKey.publicKeyBase64()!!))

    val bm = Shadow.extract<ShadowBiometricManager>(rig.app.getSystemService(BiometricManager::class.java))
    bm.setCanAuthenticate(true)
    assertEquals("ok", UnlockKey.biometricStatus(rig.app))
    bm.setCanAuthenticate(false)
    assertFalse(UnlockKey.biometricStatus(rig.app) == "ok")

    rig.pc.phonePublicKey = key
    rig.pc.locked = true
    val server = WidgetServer("studio", rig.pc.name, "127.0.0.1", rig.pc.port, rig.pc.token, "")
    val (challengeId, payload) = PcWidgetApi.unlockChallenge(server, "phone-1")
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val (sig, err) = sign(activity, payload) { BiometricSensorStandIn.recognise() }
    assertNull(err)
    PcWidgetApi.unlock(server, "phone-1", challengeId, sig!!)
    assertFalse(rig.pc.locked)

    assertEquals("Refusing to sign this message", sign(activity, "something-else|1").second)
    val (none, cancelled) = sign(activity, payload) { BiometricSensorStandIn.tapNegativeButton() }
    assertNull(none)
    assertEquals("Cancelled", cancelled)
  }
}
