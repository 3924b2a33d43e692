package com.mellaria.data.crypto

import android.content.Context
import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * A licence key is "<payload>.<signature>", both Base64 (URL-safe, no padding): an ECDSA P-256
 * signature over the payload's bytes. Only the public key lives here; a key verifies before it is
 * stored, and the stored key is verified again on every check.
 */
object LicenseManager {

    private const val PREFS = "mellaria_license"
    private const val KEY_LICENSE = "license_key"
    private const val PUBLIC_KEY =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEijSFTK7AHprzerPCahEqazesq79Y9N3bC6al1wOMFt8p1QxpipH4/Bgug99nXbnQIcN9OHOoFkaa8kuEacg7mg=="

    fun isActivated(context: Context): Boolean {
        val stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LICENSE, null)
        return stored != null && verify(stored)
    }

    /** Stores [licenseKey] and returns true only when it verifies; otherwise nothing is stored. */
    fun activate(context: Context, licenseKey: String): Boolean {
        val key = licenseKey.trim()
        if (!verify(key)) return false
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_LICENSE, key).apply()
        return true
    }

    private fun verify(licenseKey: String): Boolean = try {
        val parts = licenseKey.split('.')
        if (parts.size != 2) {
            false
        } else {
            val flags = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
            val publicKey = KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)))
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(publicKey)
                update(Base64.decode(parts[0], flags))
                verify(Base64.decode(parts[1], flags))
            }
        }
    } catch (e: Exception) {
        false
    }
}
