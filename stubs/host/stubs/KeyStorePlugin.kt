/*
 * Stand-in for the device's AndroidKeyStore, which Robolectric lacks: a JCA provider of that name
 * with an in-memory KeyStore and an AES KeyGenerator that accepts KeyGenParameterSpec. Robolectric
 * installs it afresh, with no keys, before each test's Application is created (listed in
 * META-INF/services); the app never installs it.
 */
package stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

class KeyStorePlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(AndroidKeyStore())
    }
}

class AndroidKeyStore : Provider("AndroidKeyStore", "1.0", "in-memory stand-in for the device keystore") {
    private val stored = Collections.synchronizedMap(mutableMapOf<String, Key>())

    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", "Store", null, null) {
            override fun newInstance(parameter: Any?): Any = Store(stored)
        })
        putService(object : Service(this, "KeyGenerator", "AES", "Generator", null, null) {
            override fun newInstance(parameter: Any?): Any = Generator(stored)
        })
    }

    private class Store(private val keys: MutableMap<String, Key>) : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * This gives null, whereas the device keystore reports when each key was created.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases() = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    private class Generator(private val keys: MutableMap<String, Key>) : KeyGeneratorSpi() {
        private var alias = ""

        // The spec's class may come from another Robolectric class loader, so its alias is read
        // by name rather than through a cast.
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Only the alias is read here; the spec's key size, purposes, block modes and padding
            // are ignored, whereas the device keystore honours and enforces them.
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
        }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs KeyGenParameterSpec")

        override fun engineGenerateKey(): SecretKey {
            // The key is always a 256-bit software key whose getEncoded returns the raw bytes,
            // unlike the device keystore, whose keys never expose their material.
            val key = SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "AES")
            keys[alias] = key
            return key
        }
    }
}
