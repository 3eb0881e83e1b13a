// Stand-in for androidx.security MasterKeys (not served here): no key is made in a keystore; the
// alias only names the key the plain stand-in preferences would have used.
package androidx.security.crypto

object MasterKeys {
    /** The key spec's name; the stand-in has no key store to build a real spec for. */
    const val AES256_GCM_SPEC = "AES256_GCM"

    @JvmStatic
    fun getOrCreate(keySpec: String): String = "_androidx_security_master_key_"
}
