package expo.modules.downloadssaver

import android.app.Activity
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * A private key in the Android Keystore that can only be used after a successful
 * biometric prompt. The matching public key is exported so that signatures made
 * with this key can be verified.
 */
object UnlockKey {
  private const val ALIAS = "weltarel_unlock_v1"
  private const val PROVIDER = "AndroidKeyStore"

  // Remote and power actions use their own message prefix. Only messages with one
  // of these prefixes are ever signed.
  private val MESSAGE_PREFIXES = listOf(
      "weltarel-unlock-v1|",
      "weltarel-remote-v1|",
      "weltarel-power-v1|",
      "weltarel-process-v1|",
  )

  /**
   * The Android Keystore must be loaded with null before any lookup.
   */
  private fun keyStore(): KeyStore = KeyStore.getInstance(PROVIDER).apply { load(null) }

  /**
   * Any keystore failure is treated as no key.
   */
  fun hasKey(): Boolean = try { keyStore().containsAlias(ALIAS) } catch (_: Exception) { false }

  /** Base64 encoded public key (X.509 SubjectPublicKeyInfo) for this phone. */
  fun publicKeyBase64(): String? = try {
    // Returns null when no certificate exists under the alias.
    keyStore().getCertificate(ALIAS)?.publicKey?.encoded?.let { Base64.encodeToString(it, Base64.NO_WRAP) }
  } catch (_: Exception) { null }

  /**
   * Short 6-digit code shown for this phone, derived from SHA-256 of the public
   * key, so the same key always gives the same code.
   */
  fun codeFor(publicKeyB64: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(Base64.decode(publicKeyB64, Base64.DEFAULT))
    // Mask each byte with 0xff so negative bytes don't sign-extend, then take the first four
    // digest bytes big-endian. Long keeps a top byte of 0x80 or more positive. For example, bytes
    // 00 01 02 03 give 66051.
    val num = (((digest[0].toLong() and 0xffL) shl 24) or ((digest[1].toLong() and 0xffL) shl 16) or
        ((digest[2].toLong() and 0xffL) shl 8) or (digest[3].toLong() and 0xffL)) % 1_000_000
    // Pad to six digits, so 66051 becomes "066051" and is shown as "066 051".
    val six = num.toString().padStart(6, '0')
    return six.substring(0, 3) + " " + six.substring(3)
  }

  /**
   * Whether unlocking is usable here. The dialog prompts for fingerprint or face
   * unlock only (BIOMETRIC_STRONG), so only that sensor counts.
   * enum: "ok" | "none_enrolled" | "no_hardware" | "unsupported" | "unavailable".
   */
  fun biometricStatus(context: Context): String {
    // Below API 30, sign() refuses and the per-use biometric parameters are never set, so report
    // unsupported.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return "unsupported"
    val bm = context.getSystemService(BiometricManager::class.java) ?: return "unavailable"
    return when (bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)) {
      BiometricManager.BIOMETRIC_SUCCESS -> "ok"
      BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> "none_enrolled"
      BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> "no_hardware"
      else -> "unavailable"
    }
  }

  /** Create (or replace) the biometric backed key. Returns the public key base64. */
  fun create(): String {
    // Delete first so generation replaces any old key under the alias. If both attempts below
    // throw, the exception reaches the caller and no key remains.
    delete()
    // Prefer StrongBox; fall back to a regular Keystore key if that fails.
    val gen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, PROVIDER)
    try {
      gen.initialize(createSpec(strongBox = true))
      gen.generateKeyPair()
    } catch (_: Exception) {
      // The fallback uses its own generator and a spec without StrongBox.
      val g2 = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, PROVIDER)
      g2.initialize(createSpec(strongBox = false))
      g2.generateKeyPair()
    }
    return publicKeyBase64() ?: throw IllegalStateException("Key was not created")
  }

  private fun createSpec(strongBox: Boolean): KeyGenParameterSpec {
    val b = KeyGenParameterSpec.Builder(
        ALIAS, KeyProperties.PURPOSE_SIGN,
    )
        .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
        .setDigests(KeyProperties.DIGEST_SHA256)
        .setUserAuthenticationRequired(true)
        // The key becomes unusable once a new biometric is enrolled.
        .setInvalidatedByBiometricEnrollment(true)
    // Strong biometric only, with authentication required for every use.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // A timeout of 0 means every use needs its own prompt bound to a CryptoObject, which is why
      // sign() passes the Signature through the prompt.
      b.setUserAuthenticationParameters(
          0,
          KeyProperties.AUTH_BIOMETRIC_STRONG,
      )
    }
    // The StrongBox setter exists only from API 28.
    if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) b.setIsStrongBoxBacked(true)
    return b.build()
  }

  fun delete() {
    try {
      val ks = keyStore()
      if (ks.containsAlias(ALIAS)) ks.deleteEntry(ALIAS)
    } catch (_: Exception) {}
  }

  /**
   * Show the system biometric prompt and, on success, sign [message] (UTF-8) with
   * the key. Calls back with the base64 signature or an error.
   */
  fun sign(activity: Activity, message: String, onResult: (signatureB64: String?, error: String?) -> Unit) {
    // Only sign messages for one of the known actions.
    if (MESSAGE_PREFIXES.none { message.startsWith(it) }) {
      // The match is an exact prefix that includes the trailing "|".
      onResult(null, "Refusing to sign this message"); return
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      onResult(null, "Unlock needs Android 11 or newer"); return
    }
    val signature: Signature = try {
      val key = keyStore().getKey(ALIAS, null) as? PrivateKey
          ?: run { onResult(null, "No unlock key. Set up unlock again."); return }
      // initSign runs before the prompt. An invalidated key throws here, not after authentication.
      Signature.getInstance("SHA256withECDSA").apply { initSign(key) }
    } catch (e: KeyPermanentlyInvalidatedException) {
      // The biometrics changed and Android permanently disabled the key,
      // so remove it and ask the user to set up unlock again.
      delete()
      onResult(null, "Your biometrics changed, so the unlock key was removed. Set up unlock again."); return
    } catch (e: Exception) {
      onResult(null, "Could not use the unlock key: ${e.message}"); return
    }

    activity.runOnUiThread {
      // Report exactly once across the success, cancel, and error paths.
      var done = false
      fun finish(sig: String?, err: String?) { if (done) return; done = true; onResult(sig, err) }
      // Report any exception from setting up the prompt like the other failure paths.
      try {
        // All prompt callbacks run on the main executor, so done is only touched on the UI thread.
        val executor = activity.mainExecutor
        val prompt = BiometricPrompt.Builder(activity)
            .setTitle("Unlock your PC")
            .setSubtitle("Confirm it is you")
            // Strong biometric only.
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .setNegativeButton("Cancel", executor) { _, _ -> finish(null, "Cancelled") }
            .build()
        prompt.authenticate(
            BiometricPrompt.CryptoObject(signature),
            CancellationSignal(), executor,
            object : BiometricPrompt.AuthenticationCallback() {
              override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                try {
                  val sig = result.cryptoObject?.signature
                      ?: return finish(null, "No signature object")
                  // Only an authenticated Signature can sign. The message bytes are added after
                  // success.
                  sig.update(message.toByteArray(Charsets.UTF_8))
                  finish(Base64.encodeToString(sig.sign(), Base64.NO_WRAP), null)
                } catch (e: Exception) { finish(null, "Signing failed: ${e.message}") }
              }
              // A rejected attempt leaves the prompt open; only success or error ends it.
              override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                finish(null, errString?.toString() ?: "Authentication error")
              }
            },
        )
      } catch (e: Exception) {
        finish(null, "Could not show the fingerprint prompt: ${e.message}")
      }
    }
  }
}
