/*
 * Holds an optional token, scope list and refresh token as a kotlinx-serializable data class whose
 * text form is built from strings kept encrypted in a companion table. Class initialisation
 * derives a seed from KeyChain, then uses it as a DES key to fill the table. toString asks
 * decryptString for each label with an id and a key, both mixed with the seed. decryptString turns
 * these into a table index and a second DES key, decrypts the entry, decodes it with
 * decodeModifiedUtf8 and caches the text.
 */
package com.jetbrains.codeWithMe.crypto

import com.jetbrains.rd.ide.model.KeyChain
import java.util.HashMap
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec
import javax.crypto.spec.IvParameterSpec
import kotlinx.serialization.Serializable

@Serializable
data class CredentialsPayload(val token: String? = null, val scopes: List<String>? = null,  val refreshToken: String? = null) {

  /**
   * Each label comes from decryptString; the field values go between the labels, and the text ends
   * with ")".
   */
  override fun toString(): String {
    val key: Long = seed xor 0x2e55184a6d36L
    return decryptString(14037, 0x499aa728d013fe93L xor key) + token +
      decryptString(21581, 0x6b5aa14beb401c08L xor key) + scopes +
      decryptString(18072, 0x58a05234f0910edcL xor key) + refreshToken + ")"
  }

  companion object {
    /**
     * Computed once when the class is initialised; every key and table index in the class is an
     * xor with this value, so changing it changes every lookup.
     */
    private val seed: Long = KeyChain.create(-8131618546384161023L, -7170333725338835033L, null).derive(169729678413783L);
    
    /**
     * Ciphertext entries are stored as ISO-8859-1 strings, one char per byte, so they convert back
     * to the exact bytes.
     */
    private var encryptedStrings: Array<String?> = emptyArray()
    /**
     * Index-aligned with encryptedStrings; an entry stays null until decryptString first decodes
     * it.
     */
    private var decodedCache: Array<String?> = emptyArray()
    /**
     * Maps a thread id to [Cipher, SecretKeyFactory, IvParameterSpec]; decryptString casts by
     * position, so this order must be kept.
     */
    private val threadCiphers: HashMap<Long, Array<Any?>> = HashMap(13)

    init {
      val ks1: Long = seed xor 0xa020f1d54d9L

      val cipher1: Cipher = Cipher.getInstance("DES/CBC/PKCS5Padding")
      val skf: SecretKeyFactory = SecretKeyFactory.getInstance("DES")

      val raw: ByteArray = ByteArray(8)
      // Splits ks1 into big-endian bytes, so 0x0102030405060708 gives raw = 01 02 03 04 05 06 07
      // 08.
      raw[0] = (ks1.shr(56) and 0xFFL).toByte()
      for (i in 1..<8) {
        val shift: Int = i * 8
        raw[i] = (ks1.shl(shift).shr(56) and 0xFFL).toByte()
      }

      val desKeySpec: DESKeySpec = DESKeySpec(raw)
      val sk: SecretKey = skf.generateSecret(desKeySpec)
      val iv: IvParameterSpec = IvParameterSpec(ByteArray(8))

      cipher1.init(Cipher.DECRYPT_MODE, sk, iv)

      val encrypted: Array<String?> = arrayOfNulls<String>(6)

      var idx: Int = 0

      // The table is packed in two segments; each entry after the first is prefixed with its length.
      var input: String = ""
      var length: Int = "".length
      // The first entry is '8'.code = 56 chars long.
      var chunk: Int = '8'.code
      var offset: Int = -1
      var lastSegment: Boolean = false

      while (length > 0) {
        // offset starts at -1 so the first entry begins at 0; later entries begin one char after
        // their length-prefix char.
        offset++
        val tmp: ByteArray = input.substring(offset, offset + chunk).toByteArray(Charsets.ISO_8859_1)
        val decrypted1: ByteArray = cipher1.doFinal(tmp)
        encrypted[idx++] = decodeModifiedUtf8(decrypted1).intern()

        offset += chunk
        if (offset < length) {
          chunk = input[offset].code
          continue
        }
        // When the first segment runs out, the loop switches to the second segment with 16-char
        // entries; running out again ends the loop.
        if (lastSegment) {
          break
        }
        input = ""
        length = "".length
        chunk = 16
        offset = -1
        lastSegment = true
      }

      // With no entries, decryptString returns "" for every lookup.
      encryptedStrings = if (idx == 0) emptyArray() else encrypted

      val cache: Array<String?> = arrayOfNulls<String>(6)

      decodedCache = cache
    }

    // Decodes bytes in modified UTF-8; a truncated three-byte sequence at the end is skipped.
    private fun decodeModifiedUtf8(bytes: ByteArray): String {
      var count: Int = 0
      // Each char uses at least one byte, so the byte count is an upper bound.
      val chars: CharArray = bytes.size.let { CharArray(it) }

      var value: Int
      var s2: Char
      var s3: Int

      var index: Int = 0
      while (index < bytes.size) {
        value = bytes[index].toInt() and 0xFF

        // Bytes below 0xC0, continuation bytes 0x80–0xBF included, each become one char.
        if (value < 0xC0) {
          s2 = value.toChar()
          chars[count++] = s2
        } else if (value < 0xE0) {
          // For example, C3 A9 gives (0x03 shl 6) or 0x29 = 0xE9.
          s2 = (value and 0x1F).shl(6).toChar()
          s2 = s2.code.or(bytes[++index].toInt() and 0x3F).toChar()
          chars[count++] = s2
        } else if (index < bytes.size - 2) {
          s2 = (value and 0x0F).shl(12).toChar()
          s3 = bytes[++index].toInt()
          s2 = s2.code.or((s3 and 0x3F).shl(6)).toChar()
          s3 = bytes[++index].toInt()
          s2 = s2.code.or(s3 and 0x3F).toChar()
          chars[count++] = s2
        }

        index++
      }

      return String(chars, 0, count)
    }

    // Decrypts an entry of the string table once, using a DES cipher cached per thread.
    private fun decryptString(id: Int, ks1: Long): String {
      if (encryptedStrings.isEmpty()) return ""
      // The index must land within the six-entry table, or the array access below throws.
      val id2: Int = id.xor(ks1.and(0x7FFFL).toInt()).xor(0x3494)

      if (decodedCache[id2] == null) {
        // Cipher objects are made once per thread and reused; only the key is rebuilt on each
        // call.
        val ciphers: Array<Any?> = try {
          val threadId: Long = Thread.currentThread().id
          var cached: Array<Any?>? = threadCiphers.get(threadId)
          if (cached == null) {
            val cipher: Cipher = Cipher.getInstance("DES/CBC/PKCS5Padding")
            val skf: SecretKeyFactory = SecretKeyFactory.getInstance("DES")
            val iv: IvParameterSpec = IvParameterSpec(ByteArray(8))
            cached = arrayOf(cipher, skf, iv)
            threadCiphers.put(threadId, cached)
          }
          cached
        } catch (e: Exception) {
          throw RuntimeException("com/jetbrains/codeWithMe/b/au", e)
        }

        val raw: ByteArray = ByteArray(8)
        raw[0] = ks1.shr(56).and(0xFFL).toByte()
        for (i in 1..<8) {
          val shift: Int = i * 8
          raw[i] = ks1.shl(shift).shr(56).and(0xFFL).toByte()
        }
        val desKeySpec: DESKeySpec = DESKeySpec(raw)
        val sk: SecretKey = (ciphers[1] as SecretKeyFactory).generateSecret(desKeySpec)

        val cipher: Cipher = ciphers[0] as Cipher
        // init resets the shared cipher to this call's key before doFinal.
        cipher.init(Cipher.DECRYPT_MODE, sk, ciphers[2] as IvParameterSpec)

        val bytes: ByteArray = encryptedStrings[id2]!!.toByteArray(Charsets.ISO_8859_1)

        decodedCache[id2] = decodeModifiedUtf8(cipher.doFinal(bytes))
      }

      return decodedCache[id2]!!
    }
  }
}
