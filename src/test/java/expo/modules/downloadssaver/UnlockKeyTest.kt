/*
 * Follows the unlock key from creation to a signature the rig's PC accepts, with the Android
 * keystore and the fingerprint sensor replaced by the standin classes. sign runs unlockSign on its
 * own thread, because the call returns only after the prompt is answered; the test waits for
 * either a waiting prompt or an early result, and only then lets [user] act. The one test creates
 * the key, checks the biometric status, unlocks the PC with a signed challenge, then checks two
 * refusals and deletion.
 */
package expo.modules.downloadssaver

import android.app.Activity
import android.hardware.biometrics.BiometricManager
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

  /** Signs through the module, with the activity on screen; [user] answers the prompt. */
  private fun sign(message: String, user: () -> Unit = {}): Result<Any?> {
    val result = AtomicReference<Result<Any?>>()
    // runCatching turns a thrown error into a failed Result, so callers can assert refusal
    // messages.
    Thread { result.set(runCatching { rig.callSaver("unlockSign", message) }) }.start()
    Rig.waitFor(what = "prompt or answer") { BiometricSensorStandIn.waiting() || result.get() != null }
    // user runs only when no result has arrived yet; a message refused before any prompt returns
    // at once and skips it.
    if (result.get() == null) user()
    Rig.waitFor(what = "sign result") { result.get() != null }
    return result.get()
  }

  @Test
  fun signedChallengeUnlocksThePc() {
    rig = Rig()
    AndroidKeyStoreStandIn.install()
    // unlockCreate returns the public key as a string, and unlockPublicKey must read back the same
    // string.
    val key = rig.callSaver("unlockCreate") as String
    assertEquals(key, rig.callSaver("unlockPublicKey"))
    val code = rig.callSaver("unlockCodeFor", key) as String
    // The code must be three digits, a space and three digits.
    assertTrue(code.matches(Regex("""\d{3} \d{3}""")))
    assertEquals(true, rig.callSaver("unlockHasKey"))

    val bm = Shadow.extract<ShadowBiometricManager>(rig.app.getSystemService(BiometricManager::class.java))
    bm.setCanAuthenticate(true)
    assertEquals("ok", rig.callSaver("biometricStatus"))
    bm.setCanAuthenticate(false)
    assertFalse(rig.callSaver("biometricStatus") == "ok")

    // The PC must know this phone's public key and be locked before the challenge is asked for.
    rig.pc.phonePublicKey = key
    rig.pc.locked = true
    // setServers takes a JSON array string of servers and a phone id; the entry id "studio" is the
    // name unlockChallenge and unlock use.
    rig.callSaver("setServers", JSONArray().put(JSONObject().put("id", "studio").put("ip", "127.0.0.1")
      .put("port", rig.pc.port).put("token", rig.pc.token)).toString(), "phone-1")
    val challenge = rig.callSaver("unlockChallenge", "studio") as Map<*, *>
    // An activity on screen for the biometric prompt to attach to.
    Robolectric.buildActivity(Activity::class.java).setup()
    val payload = challenge["payload"] as String
    val sig = sign(payload) { BiometricSensorStandIn.recognise() }.getOrThrow() as String
    rig.callSaver("unlock", "studio", challenge["challengeId"], sig)
    assertFalse(rig.pc.locked)

    // A message other than the challenge payload is refused without a prompt, while tapping the
    // prompt's negative button ends in "Cancelled".
    assertEquals("Refusing to sign this message", sign("something-else|1").exceptionOrNull()!!.message)
    assertEquals("Cancelled", sign(payload) { BiometricSensorStandIn.tapNegativeButton() }.exceptionOrNull()!!.message)
    rig.callSaver("unlockDelete")
    assertEquals(false, rig.callSaver("unlockHasKey"))
  }
}
