package unnamed

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The request cipher: AES-128/CBC/PKCS5 under a fixed key, with a fresh IV in front of the
 * ciphertext, Base64-encoded for the form field "token".
 */
object StringCipher {
    private val key = SecretKeySpec("ArsSatuTokenKey1".toByteArray(Charsets.UTF_8), "AES")

    fun encrypt(plain: String): String {
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv))
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(plain.toByteArray(Charsets.UTF_8)))
    }

    /** The inverse of encrypt, for the server side. */
    fun decrypt(token: String): String {
        val bytes = Base64.getDecoder().decode(token)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(bytes, 0, 16))
        return String(cipher.doFinal(bytes, 16, bytes.size - 16), Charsets.UTF_8)
    }
}
