/*
 * Stores named string values in private SharedPreferences, encrypted with an AES-GCM key kept in
 * the Android Keystore under a fixed alias. put encrypts a value and commits it, get decrypts it,
 * and clear wipes the stored values while leaving the key in place. All three methods are
 * synchronized on the instance, so reads and writes from different threads do not interleave.
 */
package ru.solnovan.messenger

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class SessionVault(context: Context) {
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    private fun getKey(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey("crm-session", null) as? SecretKey)?.let { return it }
        return KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore",
        ).run {
            init(
                KeyGenParameterSpec.Builder(
                    "crm-session",
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build(),
            )
            generateKey()
        }
    }

    // Stored values are the 12-byte GCM IV followed by the ciphertext, Base64-encoded.
    @Synchronized
    fun get(name: String): String =
        try {
            // A missing entry returns an empty string at once. Bad Base64, a wrong key or a failed
            // tag check is caught below and also gives an empty string.
            val data = Base64.decode(prefs.getString(name, null) ?: return "", Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The first 12 bytes are the IV that put stored, and the authentication tag is 128
            // bits long.
            cipher.init(Cipher.DECRYPT_MODE, getKey(), GCMParameterSpec(128, data.copyOfRange(0, 12)))
            cipher.doFinal(data.copyOfRange(12, data.size)).toString(Charsets.UTF_8)
        } catch (_: Exception) {
            ""
        }

    @Synchronized
    fun put(name: String, value: String) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the cipher creates a fresh one for each call; put reads it back from
        // cipher.iv and stores it in front of the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, getKey())
        val encrypted = cipher.iv + cipher.doFinal(value.toByteArray())
        // commit writes synchronously, so the value is saved before put returns.
        prefs.edit().putString(name, Base64.encodeToString(encrypted, Base64.NO_WRAP)).commit()
    }

    @Synchronized
    fun clear() {
        prefs.edit().clear().commit()
    }
}
