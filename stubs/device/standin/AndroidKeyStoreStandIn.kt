// Stand-in for Android's hardware keystore, the "AndroidKeyStore" provider (stubs/): a software
// JCA provider with the KeyStore and EC KeyPairGenerator operations UnlockKey uses. Keys live in
// this process; there is no StrongBox, so a StrongBox-backed spec is refused as on such a phone.
package standin

import android.security.keystore.KeyGenParameterSpec
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.ProviderException
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStoreStandIn : java.security.Provider("AndroidKeyStore", "1.0", "software stand-in for the device keystore") {
  init {
    put("KeyStore.AndroidKeyStore", Store::class.java.name)
    put("KeyPairGenerator.EC", Generator::class.java.name)
  }

  class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
    override fun getEncoded(): ByteArray = key.encoded
    /**
     * verify accepts any key and any signature, and getEncoded gives the bare public key encoding,
     * whereas the Android keystore hands out real X.509 certificates.
     */
    override fun verify(key: PublicKey) {}
    override fun verify(key: PublicKey, sigProvider: String) {}
    override fun toString() = "certificate for ${key.algorithm} key"
    override fun getPublicKey(): PublicKey = key
  }

  class Store : KeyStoreSpi() {
    override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) {}
    override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) {}
    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.private
    override fun engineGetCertificate(alias: String): Certificate? = keys[alias]?.let { PublicKeyCertificate(it.public) }
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineSize() = keys.size
    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
    override fun engineGetCertificateAlias(cert: Certificate): String? = keys.entries.firstOrNull { it.value.public == cert.publicKey }?.key
    /**
     * Importing a key is refused here, unlike Android, which takes keys through setEntry with a
     * KeyProtection.
     */
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
      throw UnsupportedOperationException("keys are generated inside the keystore")
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
      throw UnsupportedOperationException("keys are generated inside the keystore")
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
      throw UnsupportedOperationException("keys are generated inside the keystore")
  }

  class Generator : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun initialize(keysize: Int, random: SecureRandom?) =
      throw UnsupportedOperationException("use a KeyGenParameterSpec")

    override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
      val s = params as? KeyGenParameterSpec ?: throw IllegalArgumentException("a KeyGenParameterSpec is needed")
      if (s.isStrongBoxBacked) throw ProviderException("This device has no StrongBox")
      spec = s
    }

    override fun generateKeyPair(): KeyPair {
      val s = spec ?: throw IllegalStateException("not initialized")
      val gen = Security.getProviders("KeyPairGenerator.EC").first { it.name != "AndroidKeyStore" }
        .let { KeyPairGenerator.getInstance("EC", it) }
      // Only the spec's alias and algorithm parameters are used; its purposes and
      // user-authentication settings are ignored, so the key signs without the prompt Android
      // would require.
      gen.initialize(s.algorithmParameterSpec)
      return gen.generateKeyPair().also { keys[s.keystoreAlias] = it }
    }
  }

  companion object {
    private val keys = ConcurrentHashMap<String, KeyPair>()

    /** Puts the provider in place, as the device has it before the app runs. */
    fun install() {
      if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStandIn())
    }
  }
}
