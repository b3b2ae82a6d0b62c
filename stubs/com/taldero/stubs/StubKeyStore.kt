/*
 * Stand-in for Android's key store, which Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" whose KeyStore keeps keys in a map and whose AES KeyGenerator stores each key
 * under the alias of the KeyGenParameterSpec it is given. Keys are plain SecretKeySpecs; the host
 * adds the provider before the app runs and removes it after.
 */
package com.taldero.stubs

import android.security.keystore.KeyGenParameterSpec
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
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class StubKeyStore : Provider("AndroidKeyStore", "1.0", "Stand-in for Android's key store") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key as SecretKey }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class Generator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()
        override fun engineInit(random: SecureRandom) = throw IllegalArgumentException("A KeyGenParameterSpec is required")
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
            random?.let { this.random = it }
        }
        override fun engineInit(keysize: Int, random: SecureRandom) = throw IllegalArgumentException("A KeyGenParameterSpec is required")
        override fun engineGenerateKey(): SecretKey {
            val current = checkNotNull(spec)
            val size = if (current.keySize > 0) current.keySize else 256
            // Unlike Android's key store, which keeps key material inside so that getEncoded gives
            // null, this stub returns a SecretKeySpec with readable bytes and does not enforce the
            // spec's purposes, block modes or paddings.
            return SecretKeySpec(ByteArray(size / 8).also(random::nextBytes), "AES").also { keys[current.keystoreAlias] = it }
        }
    }

    companion object {
        /**
         * Keys live only in this static map for the life of the JVM and are cleared by uninstall,
         * whereas Android's key store keeps them across app restarts.
         */
        private val keys = mutableMapOf<String, SecretKey>()

        fun install() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(StubKeyStore())
        }

        fun uninstall() {
            Security.removeProvider("AndroidKeyStore")
            keys.clear()
        }
    }
}
