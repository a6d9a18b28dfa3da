/*
 * Holds a 15-byte secret and derives everything else from it: a 24-character typed code, two hex
 * identifiers and an AES-GCM key. generer draws a random secret, and lire rebuilds the same bytes
 * from a code, so lire(code()) gives back the secret. The identifiers and the key each hash a
 * different label followed by the secret, so none of them can be read from the others. sceller and
 * ouvrir use that key on base64 blobs.
 */
package ca.melriria

import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * La clé d'un coffre, lue ou générée. 15 octets → code de 24 caractères.
 */
class Coffre(val secret: ByteArray) {
    /**
     * The secret must be exactly 15 bytes, which is 120 bits. That is exactly what 24 characters
     * of 5 bits each hold.
     */
    init { require(secret.size == LONGUEUR) }

    /** « XXXX-XXXX-XXXX-XXXX-XXXX-XXXX » */
    fun code(): String {
        val n = BigInteger(1, secret)
        // The secret is read as an unsigned big-endian number, and each character takes 5 bits,
        // most significant first. For example, a secret ending in byte 0x21 has 1 as its lowest 5
        // bits, so the last character is '1'.
        val caracteres = (0 until 24).reversed().map { ALPHABET[n.shiftRight(it * 5).toInt() and 31] }
        return caracteres.chunked(4).joinToString("-") { it.joinToString("") }
    }

    /** Identifiant du tas côté serveur — 32 hex. */
    fun idCoffre(): String = hex(sha("melriria/vault/v1").copyOf(16))

    /** Identifiant de la balise — 24 hex. */
    fun idBalise(): String = hex(sha("melriria/beacon/v1").copyOf(12))

    /**
     * The label is hashed before the secret, so each label gives an unrelated 32-byte digest from
     * the same secret.
     */
    private fun sha(etiquette: String): ByteArray {
        val md = MessageDigest.getInstance("SHA-256")
        md.update(etiquette.toByteArray()) ; md.update(secret)
        return md.digest()
    }

    /**
     * The full 32-byte digest is used, so the key is AES-256.
     */
    private fun cle() = SecretKeySpec(sha("melriria/key/v1"), "AES")

    /** « iv || ciphertext || tag », en base64. */
    fun sceller(clair: ByteArray): String {
        // A fresh random 12-byte IV is drawn on every call, so sealing the same plaintext twice
        // gives different blobs.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, cle(), GCMParameterSpec(128, iv))
        // In GCM mode, doFinal returns the ciphertext with the 16-byte tag appended. The IV is
        // placed in front so that ouvrir can recover it.
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(clair))
    }

    fun ouvrir(blob: String): ByteArray {
        val tout = Base64.getDecoder().decode(blob.trim())
        // The blob needs at least a 12-byte IV and a 16-byte tag, even for an empty plaintext.
        require(tout.size >= 12 + 16) { "short blob" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, cle(), GCMParameterSpec(128, tout, 0, 12))
        // doFinal checks the tag and throws if the blob or the key does not match.
        return cipher.doFinal(tout, 12, tout.size - 12)
    }

    companion object {
        /** 32 caractères, sans I, L, O ni U. */
        const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
        const val LONGUEUR = 15

        /** Un code neuf. */
        fun generer(): Coffre {
            val octets = ByteArray(LONGUEUR).also { SecureRandom().nextBytes(it) }
            return Coffre(octets)
        }

        /** Reprend un code, avec ou sans tirets, avec ou sans ce qui traîne derrière un « @ ». */
        fun lire(code: String): Coffre {
            // Tout ce qui suit « @ » est ignoré.
            val nettoye = code.trim().substringBefore('@')
            var n = BigInteger.ZERO
            var car = 0
            // Characters are packed 5 bits at a time, mirroring code(). Dashes and whitespace are
            // skipped and do not count toward the 24.
            for (c in nettoye) {
                // Confusions courantes : O→0, I→1, L→1.
                val mappe = when (val u = c.uppercaseChar()) { 'O' -> '0' ; 'I', 'L' -> '1' ; else -> u }
                if (mappe == '-' || mappe.isWhitespace()) continue
                val pos = ALPHABET.indexOf(mappe)
                require(pos >= 0) { "caractère invalide « $mappe »" }
                n = n.shiftLeft(5).or(BigInteger.valueOf(pos.toLong())) ; car++
            }
            require(car == 24) { "le code doit avoir 24 caractères (il en a $car)" }
            // Byte i takes bits 8·(14−i) upward, so byte 0 is the most significant. This restores
            // the big-endian order that code() read.
            val octets = ByteArray(LONGUEUR) { (n.shiftRight(8 * (14 - it)).toInt() and 0xFF).toByte() }
            return Coffre(octets)
        }

        fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it.toInt() and 0xFF) }

        /**
         * L'adresse telle qu'on peut la taper sur le téléphone.
         * Le port par défaut est le 47910 : il est ajouté sauf si l'adresse finit déjà
         * par « :port » dont la partie avant « : » est entre crochets ou sans « : ».
         */
        fun url(adresse: String): String {
            val a = adresse.trim().trimEnd('/').removePrefix("http://")
            val i = a.lastIndexOf(':')
            val porteDeja = i >= 0 && a.substring(i + 1).let { it.isNotEmpty() && it.all { c -> c in '0'..'9' } } &&
                a.substring(0, i).let { it.endsWith(']') || ':' !in it }
            return "http://" + if (porteDeja) a else "$a:${Synchro.PORT}"
        }
    }
}
