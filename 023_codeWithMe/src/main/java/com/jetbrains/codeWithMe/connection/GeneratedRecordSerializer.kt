/*
 * Converts SessionInfo values to and from a kotlinx.serialization structure of sixteen elements.
 * The init block unpacks a table of masked strings, and decodeString decrypts the descriptor's
 * serial name and element names from it on first use, caching each result. serialize writes the
 * elements through SessionInfo.write between beginStructure and endStructure. deserialize reads
 * the elements either in one sequential pass or by index in a loop, sets one bit per element read,
 * and passes that mask with the values to the SessionInfo constructor. A token and the error paths
 * of deserialize go through call sites that a bootstrap method on CallSiteBootstrap creates; each
 * linked result or linkage error is stored once in a shared AtomicReferenceArray.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)

package com.jetbrains.codeWithMe.connection

import com.jetbrains.codeWithMe.model.CallSiteBootstrap
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlin.DeprecationLevel
import kotlin.ReplaceWith
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.LinkedHashSetSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

/**
 * DeprecationLevel.HIDDEN makes this object invisible to Kotlin source, so callers reach it only
 * through the serialization machinery.
 */
@Deprecated(message = "This synthesized declaration should not be used directly", replaceWith = ReplaceWith(expression = "", imports = []), level = DeprecationLevel.HIDDEN)
public object GeneratedRecordSerializer : GeneratedSerializer<SessionInfo> {
  /**
   * Assigned only at the end of init, after all sixteen elements are added; the element order
   * there fixes the indices used by childSerializers and deserialize.
   */
  override val descriptor: SerialDescriptor

  // Per-position masks applied while unpacking the string table.
  private val masks: IntArray = intArrayOf(56, 43, 104, 63, 23, 83, 6)

  // Key offsets picked by the first character of an encrypted string.
  private val shifts: IntArray = intArrayOf(
    93, 112, 171, 12, 238, 1, 253, 61, 107, 234,
    69, 176, 123, 213, 9, 24, 82, 116, 29, 184,
    35, 185, 17, 70, 47, 228, 63, 111, 188, 222,
    201, 71, 203, 168, 148, 83, 53, 244, 113, 191,
    42, 254, 197, 141, 147, 22, 27, 126, 23, 183,
    134, 236, 149, 80, 65, 118, 0, 125, 172, 169,
    105, 37, 225, 145, 155, 231, 209, 45, 60, 210,
    163, 235, 196, 177, 20, 160, 204, 140, 132, 187,
    39, 200, 19, 18, 248, 120, 180, 59, 158, 153,
    86, 242, 102, 167, 6, 52, 55, 48, 79, 51,
    85, 11, 31, 108, 255, 246, 194, 103, 239, 243,
    117, 220, 165, 137, 245, 106, 214, 73, 2, 174,
    127, 13, 133, 95, 247, 84, 101, 233, 162, 8,
    205, 179, 237, 216, 76, 230, 77, 157, 50, 212,
    182, 206, 64, 223, 252, 88, 74, 43, 207, 166,
    36, 128, 122, 131, 96, 66, 178, 97, 68, 99,
    26, 28, 129, 229, 67, 138, 90, 150, 114, 94,
    151, 250, 146, 181, 75, 57, 175, 121, 92, 124,
    4, 144, 72, 227, 164, 41, 49, 224, 241, 38,
    110, 232, 193, 154, 139, 186, 202, 14, 30, 62,
    217, 211, 21, 189, 115, 98, 89, 104, 215, 208,
    100, 135, 46, 173, 10, 199, 7, 159, 142, 198,
    15, 32, 161, 16, 44, 170, 5, 219, 34, 251,
    240, 56, 40, 78, 119, 109, 152, 91, 190, 249,
    226, 156, 33, 130, 218, 3, 58, 81, 195, 136,
    143, 87, 25, 192, 54, 221
  )

  /**
   * Masked strings produced by the init loop, indexed by slot; decodeString reads them but never
   * writes them.
   */
  private val encrypted: Array<String?>

  /**
   * Cache parallel to encrypted; a null slot means that entry has not been decrypted yet.
   */
  private val decoded: Array<String?>

  init {
    // decodeString receives this value truncated by toInt, which keeps only its low 32 bits.
    val seed: Long = KEY
    // Unpacks two length-prefixed string blocks, each XOR-masked with its own key.
    val table: Array<String?> = arrayOfNulls(20)
    // Next free slot in table; each unpacked chunk takes one slot, and the array has room for
    // twenty.
    var count: Int = 0
    var data: String = ""
    // XOR key for the first block; the second block switches to its own key before it is read.
    var key: Int = 87
    // Length of the first chunk only; every later chunk length is read from the character that
    // follows the previous chunk.
    var chunkLength: Int = 7
    // Starts at -1 because the loop increments first, which also skips the length character
    // between chunks.
    var offset: Int = -1
    var secondPass: Boolean = false
    while (true) {
      offset++
      val chars: CharArray = data.substring(offset, offset + chunkLength).toCharArray()
      var position: Int = 0
      do {
        // The key is combined with masks[position % 7], so the mask pattern repeats every seven
        // characters; for example, position 8 uses masks[1].
        chars[position] = (chars[position].code xor (key xor masks[position % 7])).toChar()
        position++
      } while (position < chars.size)
      table[count++] = String(chars).intern()
      offset += chunkLength
      // If data remains, the character at offset is the next chunk's length, and the next
      // iteration steps past it.
      if (offset < data.length) {
        chunkLength = data[offset].code
        continue
      }
      // The second block's end stops the loop; the first block's end falls through and resets the
      // state for the second block.
      if (secondPass) {
        break
      }
      // Resetting offset to -1 and setting a fresh chunk length and key lets the same loop body
      // read the second block.
      data = ""
      chunkLength = 23
      offset = -1
      key = 122
      secondPass = true
    }
    encrypted = table
    decoded = arrayOfNulls(20)
    // In each decodeString call, the first argument picks the table slot and the second is the
    // salt for that entry's keys; 16 is the element count.
    val serialDescriptor = PluginGeneratedSerialDescriptor(decodeString(-1165605510 - -11309, -1165605510 - -14091, seed.toInt()), this, 16)
    // Elements get indices 0 to 15 in the order added. The flag marks indices 2, 3, 8, 10, 11, 13,
    // 14 and 15 as optional, while 6 and 7 are nullable but required.
    serialDescriptor.addElement(decodeString(-1165605510 - -11302, 1165605510 - 807, seed.toInt()), false)
    serialDescriptor.addElement(decodeString(-1165605510 - -11303, -1165605510 - 6353, seed.toInt()), false)
    serialDescriptor.addElement(decodeString(-1165605510 - -11304, -1165605510 - -11129, seed.toInt()), true)
    serialDescriptor.addElement(decodeString(-1165605510 - -11305, 1165605510 + 10060, seed.toInt()), true)
    serialDescriptor.addElement(decodeString(-1165605510 - -11314, -1165605510 - 16205, seed.toInt()), false)
    serialDescriptor.addElement(decodeString(-1165605510 - -11315, 1165605510 - 4007, seed.toInt()), false)
    serialDescriptor.addElement(decodeString(-1165605510 - -11316, -1165605510 - -6678, seed.toInt()), false)
    serialDescriptor.addElement(decodeString(-1165605510 - -11317, 1165605510 - 3675, seed.toInt()), false)
    serialDescriptor.addElement(decodeString(-1165605510 - -11310, -1165605510 - 3398, seed.toInt()), true)
    serialDescriptor.addElement(decodeString(-1165605510 - -11311, 1165605510 - 10019, seed.toInt()), false)
    serialDescriptor.addElement(decodeString(-1165605510 - -11312, 1165605510 + 15714, seed.toInt()), true)
    serialDescriptor.addElement(decodeString(-1165605510 - -11313, 1165605510 + 11002, seed.toInt()), true)
    serialDescriptor.addElement(decodeString(-1165605510 - -11322, 1165605510 - 9974, seed.toInt()), false)
    serialDescriptor.addElement(decodeString(-1165605510 - -11323, 1165605510 + 3068, seed.toInt()), true)
    serialDescriptor.addElement(decodeString(-1165605510 - -11324, 1165605510 - 530, seed.toInt()), true)
    serialDescriptor.addElement(decodeString(-1165605510 - -11325, -1165605510 - 10318, seed.toInt()), true)
    descriptor = serialDescriptor
  }

  /**
   * Position i must match descriptor element i. The nullable wrappers sit at indices 2, 3, 6, 7,
   * 8, 10, 11, 13, 14 and 15, in line with the nullable decode calls in deserialize.
   */
  public override fun childSerializers(): Array<KSerializer<*>> = arrayOf<KSerializer<*>>(StringSerializer, StringSerializer, EndpointSerializer.nullable, EndpointSerializer.nullable, StringSerializer, StringSerializer, StringSerializer.nullable, StringSerializer.nullable, SettingsSerializer.nullable, ArrayListSerializer<Endpoint>(EndpointSerializer), EndpointSerializer.nullable, CredentialsSerializer.nullable, LinkedHashSetSerializer<ClientModule>(ClientModule.describeSerializer()), StringSerializer.nullable, StringSerializer.nullable, EndpointSerializer.nullable)

  public override fun deserialize(decoder: Decoder): SessionInfo {
    // Passed as the second argument to every linked call site that deserialize uses.
    val seed: Long = 50234628141718L
    val descriptor: SerialDescriptor = this.descriptor
    var reading: Boolean = true
    // Bit i is set once element i has been read. For example, reading only elements 0, 1 and 4
    // gives 1 or 2 or 16 = 19.
    var bits: Int = 0
    // Resolved through the call-site bootstrap; a null token skips the final endStructure.
    val token: String? = linkedToken(8095637844370505690L, seed)
    var arg0: String? = null
    var arg1: String? = null
    var arg2: Endpoint? = null
    var arg3: Endpoint? = null
    var arg4: String? = null
    var arg5: String? = null
    var arg6: String? = null
    var arg7: String? = null
    var arg8: Settings? = null
    var arg9: List<Endpoint>? = null
    var arg10: Endpoint? = null
    var arg11: Credentials? = null
    var arg12: Set<ClientModule>? = null
    var arg13: String? = null
    var arg14: String? = null
    var arg15: Endpoint? = null
    // Must come before any element read; the matching endStructure is made at the end unless
    // leaveOpen is set.
    val compositeDecoder: CompositeDecoder = decoder.beginStructure(descriptor)
    // The sequential pass runs when the decoder supports it or when the token is null; otherwise
    // elements are read by index in the loop below.
    val sequential: Boolean = try {
      token == null || compositeDecoder.decodeSequentially()
    } catch (error: UnknownFieldException) {
      val failure: UnknownFieldException = try {
        throw sequentialFailure(error, 8089554637994325319L, seed)
      } catch (inner: UnknownFieldException) {
        inner
      }
      throw sequentialRethrow(failure, 8089554637994325319L, seed)
    }
    // Reads all sixteen elements in index order without asking for indices, so bits ends as 0xFFFF
    // (65535).
    if (sequential) {
      arg0 = compositeDecoder.decodeStringElement(descriptor, 0)
      bits = bits or 1
      arg1 = compositeDecoder.decodeStringElement(descriptor, 1)
      bits = bits or 2
      // The current value is passed as the previous value, which the decoder may use when merging;
      // here it is still null.
      arg2 = compositeDecoder.decodeNullableSerializableElement(descriptor, 2, EndpointSerializer, arg2)
      bits = bits or 4
      arg3 = compositeDecoder.decodeNullableSerializableElement(descriptor, 3, EndpointSerializer, arg3)
      bits = bits or 8
      arg4 = compositeDecoder.decodeStringElement(descriptor, 4)
      bits = bits or 16
      arg5 = compositeDecoder.decodeStringElement(descriptor, 5)
      bits = bits or 32
      arg6 = compositeDecoder.decodeNullableSerializableElement(descriptor, 6, StringSerializer, arg6)
      bits = bits or 64
      arg7 = compositeDecoder.decodeNullableSerializableElement(descriptor, 7, StringSerializer, arg7)
      bits = bits or 128
      arg8 = compositeDecoder.decodeNullableSerializableElement(descriptor, 8, SettingsSerializer, arg8)
      bits = bits or 256
      // Elements 9 and 12 are non-null collections, so they use decodeSerializableElement with a
      // new collection serializer on each call.
      arg9 = compositeDecoder.decodeSerializableElement(descriptor, 9, ArrayListSerializer<Endpoint>(EndpointSerializer), arg9)
      bits = bits or 512
      arg10 = compositeDecoder.decodeNullableSerializableElement(descriptor, 10, EndpointSerializer, arg10)
      bits = bits or 1024
      arg11 = compositeDecoder.decodeNullableSerializableElement(descriptor, 11, CredentialsSerializer, arg11)
      bits = bits or 2048
      arg12 = compositeDecoder.decodeSerializableElement(descriptor, 12, LinkedHashSetSerializer<ClientModule>(ClientModule.describeSerializer()), arg12)
      bits = bits or 4096
      arg13 = compositeDecoder.decodeNullableSerializableElement(descriptor, 13, StringSerializer, arg13)
      bits = bits or 8192
      arg14 = compositeDecoder.decodeNullableSerializableElement(descriptor, 14, StringSerializer, arg14)
      bits = bits or 16384
      arg15 = compositeDecoder.decodeNullableSerializableElement(descriptor, 15, EndpointSerializer, arg15)
      bits = bits or 32768
      // With a non-null token, clearing reading makes the index loop exit on its first check, so
      // no index is requested after a full sequential pass.
      try {
        if (token != null) {
          reading = false
        }
      } catch (error: UnknownFieldException) {
        throw loopFailure(error, 8089554637994325319L, seed)
      }
    }
    // Set only when the loop stops because the token is null; it then suppresses endStructure.
    var leaveOpen: Boolean = false
    while (true) {
      try {
        if (!reading) {
          break
        }
      } catch (error: UnknownFieldException) {
        throw loopFailure(error, 8089554637994325319L, seed)
      }
      // Returns either an element index or CompositeDecoder.DECODE_DONE; with a null token, one
      // index is still taken here before the loop leaves.
      val index: Int = compositeDecoder.decodeElementIndex(descriptor)
      try {
        if (token == null) {
          leaveOpen = true
          break
        }
      } catch (error: UnknownFieldException) {
        val failure: UnknownFieldException = try {
          throw indexFailure(error, 8089554637994325319L, seed)
        } catch (inner: UnknownFieldException) {
          inner
        }
        throw indexRethrow(failure, 8089554637994325319L, seed)
      }
      // Any index outside 0 to 15 that is not DECODE_DONE throws UnknownFieldException. An index
      // that appears twice overwrites its variable and passes the earlier value as the previous
      // one.
      when (index) {
        // Only clears the flag; the loop ends at its next check.
        CompositeDecoder.DECODE_DONE -> {
          reading = false
        }
        0 -> {
          arg0 = compositeDecoder.decodeStringElement(descriptor, 0)
          bits = bits or 1
        }
        1 -> {
          arg1 = compositeDecoder.decodeStringElement(descriptor, 1)
          bits = bits or 2
        }
        2 -> {
          arg2 = compositeDecoder.decodeNullableSerializableElement(descriptor, 2, EndpointSerializer, arg2)
          bits = bits or 4
        }
        3 -> {
          arg3 = compositeDecoder.decodeNullableSerializableElement(descriptor, 3, EndpointSerializer, arg3)
          bits = bits or 8
        }
        4 -> {
          arg4 = compositeDecoder.decodeStringElement(descriptor, 4)
          bits = bits or 16
        }
        5 -> {
          arg5 = compositeDecoder.decodeStringElement(descriptor, 5)
          bits = bits or 32
        }
        6 -> {
          arg6 = compositeDecoder.decodeNullableSerializableElement(descriptor, 6, StringSerializer, arg6)
          bits = bits or 64
        }
        7 -> {
          arg7 = compositeDecoder.decodeNullableSerializableElement(descriptor, 7, StringSerializer, arg7)
          bits = bits or 128
        }
        8 -> {
          arg8 = compositeDecoder.decodeNullableSerializableElement(descriptor, 8, SettingsSerializer, arg8)
          bits = bits or 256
        }
        9 -> {
          arg9 = compositeDecoder.decodeSerializableElement(descriptor, 9, ArrayListSerializer<Endpoint>(EndpointSerializer), arg9)
          bits = bits or 512
        }
        10 -> {
          arg10 = compositeDecoder.decodeNullableSerializableElement(descriptor, 10, EndpointSerializer, arg10)
          bits = bits or 1024
        }
        11 -> {
          arg11 = compositeDecoder.decodeNullableSerializableElement(descriptor, 11, CredentialsSerializer, arg11)
          bits = bits or 2048
        }
        12 -> {
          arg12 = compositeDecoder.decodeSerializableElement(descriptor, 12, LinkedHashSetSerializer<ClientModule>(ClientModule.describeSerializer()), arg12)
          bits = bits or 4096
        }
        13 -> {
          arg13 = compositeDecoder.decodeNullableSerializableElement(descriptor, 13, StringSerializer, arg13)
          bits = bits or 8192
        }
        14 -> {
          arg14 = compositeDecoder.decodeNullableSerializableElement(descriptor, 14, StringSerializer, arg14)
          bits = bits or 16384
        }
        15 -> {
          arg15 = compositeDecoder.decodeNullableSerializableElement(descriptor, 15, EndpointSerializer, arg15)
          bits = bits or 32768
        }
        else -> throw UnknownFieldException(index)
      }
    }
    // Skipped for a null token, so the structure is left without endStructure in that case.
    if (!leaveOpen) {
      compositeDecoder.endStructure(descriptor)
    }
    // Values that were never read stay null and their bits stay clear; the mask is passed first,
    // and the trailing null fills the constructor's final parameter.
    return SessionInfo(bits, arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10, arg11, arg12, arg13, arg14, arg15, null)
  }

  private fun unwrap(holder: UnknownFieldException): UnknownFieldException {
    return holder
  }

  /**
   * Opens the structure, lets SessionInfo.write emit the elements against this descriptor, and
   * closes it in that order.
   */
  public override fun serialize(encoder: Encoder, `value`: SessionInfo): Unit {
    val descriptor: SerialDescriptor = this.descriptor
    val compositeEncoder: CompositeEncoder = encoder.beginStructure(descriptor)
    SessionInfo.write(value, compositeEncoder, descriptor)
    compositeEncoder.endStructure(descriptor)
  }

  /**
   * Seed for the decodeString calls made during init.
   */
  private const val KEY: Long = 18856072039315L

  // Decrypts an entry of the string table on first use and caches it.
  private fun decodeString(index: Int, salt: Int, seed: Int): String {
    // The result is kept to 16 bits, but encrypted and decoded hold only twenty entries, so the
    // index and seed must combine to a slot below 20.
    val slot: Int = (index xor seed xor 0xffffba37.toInt()) and 0xffff
    if (decoded[slot] == null) {
      val chars: CharArray = encrypted[slot]!!.toCharArray()
      // The low byte of the first encrypted character picks an offset from shifts; that offset
      // lowers both starting keys.
      val shift: Int = shifts[chars[0].code and 0xff]
      val mix: Int = salt xor seed
      // The even key starts from the low byte of salt xor seed minus the shift, wrapped into 0 to
      // 255. For example, a low byte of 10 with a shift of 30 gives -20, which becomes 236.
      var evenKey: Int = (mix and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      // The odd key does the same with the second byte of salt xor seed.
      var oddKey: Int = ((mix and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even positions use evenKey and odd positions use oddKey. After each character, that key is
      // rotated right by 3 within 8 bits (0x01 becomes 0x20) and XORed with the decrypted
      // character, so characters must be processed in ascending order.
      for (position in chars.indices) {
        if (position % 2 == 0) {
          chars[position] = (chars[position].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
        } else {
          chars[position] = (chars[position].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
        }
      }
      // Interned and cached, so later calls for the same slot skip decryption and return the same
      // instance.
      decoded[slot] = String(chars).intern()
    }
    return decoded[slot]!!
  }

  /**
   * Slot 0 lazily links a call site of type (long, long) to String through bootstrapHandle. If
   * linking fails, the LinkageError is stored and then thrown by get on this and every later call.
   */
  private fun linkedToken(first: Long, second: Long): String? {
    var linked: LinkageCell? = LinkageCell.cells.get(0)
    if (linked == null) {
      linked = try {
        LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", tokenType()), null)
      } catch (error: LinkageError) {
        LinkageCell.keep(0, null, error)
      }
    }
    try {
      // invokeExact needs the exact call type, so both arguments stay Long and the result is cast
      // to String?. Anything the target throws is rethrown unchanged by pass.
      return (linked.get() as CallSite).target.invokeExact(first, second) as String?
    } catch (thrown: Throwable) {
      LinkageCell.pass(thrown)
    }
  }

  /**
   * Slot 1 caches the static bootstrap method from CallSiteBootstrap. Reflective failures are
   * turned into a LinkageError by failure so they can be stored like any other linkage error.
   */
  private fun bootstrapHandle(): MethodHandle {
    var linked: LinkageCell? = LinkageCell.cells.get(1)
    if (linked == null) {
      linked = try {
        LinkageCell.keep(1, MethodHandles.lookup().findStatic(CallSiteBootstrap::class.java, "", bootstrapType()), null)
      } catch (error: ReflectiveOperationException) {
        LinkageCell.keep(1, null, LinkageCell.failure(error))
      } catch (error: LinkageError) {
        LinkageCell.keep(1, null, error)
      }
    }
    return linked.get() as MethodHandle
  }

  /**
   * The standard bootstrap signature: Lookup, name and MethodType in, CallSite out.
   */
  private fun bootstrapType(): MethodType {
    val parameters: Array<Class<*>> = arrayOf(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
    return MethodType.methodType(CallSite::class.java, parameters)
  }

  private fun tokenType(): MethodType {
    val parameters: Array<Class<*>> = arrayOf(Long::class.java, Long::class.java)
    return MethodType.methodType(String::class.java, parameters)
  }

  /**
   * Shared by the four failure call sites: an exception holder and two longs in, an
   * UnknownFieldException out.
   */
  private fun failureType(): MethodType {
    val parameters: Array<Class<*>> = arrayOf(Any::class.java, Long::class.java, Long::class.java)
    return MethodType.methodType(UnknownFieldException::class.java, parameters)
  }

  /**
   * Slot 2. The four failure methods differ only in their slot, so each has its own call site even
   * though all of them share failureType.
   */
  private fun sequentialFailure(holder: Any, first: Long, second: Long): UnknownFieldException {
    var linked: LinkageCell? = LinkageCell.cells.get(2)
    if (linked == null) {
      linked = try {
        LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
      } catch (error: LinkageError) {
        LinkageCell.keep(2, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(holder, first, second) as UnknownFieldException
    } catch (thrown: Throwable) {
      LinkageCell.pass(thrown)
    }
  }

  /**
   * Slot 3, used for the second step of the sequential-read failure path.
   */
  private fun sequentialRethrow(holder: Any, first: Long, second: Long): UnknownFieldException {
    var linked: LinkageCell? = LinkageCell.cells.get(3)
    if (linked == null) {
      linked = try {
        LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
      } catch (error: LinkageError) {
        LinkageCell.keep(3, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(holder, first, second) as UnknownFieldException
    } catch (thrown: Throwable) {
      LinkageCell.pass(thrown)
    }
  }

  /**
   * Slot 4, used for the first step when the index-loop check fails.
   */
  private fun indexFailure(holder: Any, first: Long, second: Long): UnknownFieldException {
    var linked: LinkageCell? = LinkageCell.cells.get(4)
    if (linked == null) {
      linked = try {
        LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
      } catch (error: LinkageError) {
        LinkageCell.keep(4, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(holder, first, second) as UnknownFieldException
    } catch (thrown: Throwable) {
      LinkageCell.pass(thrown)
    }
  }

  /**
   * Slot 5, used for the second step of the index-loop failure path.
   */
  private fun indexRethrow(holder: Any, first: Long, second: Long): UnknownFieldException {
    var linked: LinkageCell? = LinkageCell.cells.get(5)
    if (linked == null) {
      linked = try {
        LinkageCell.keep(5, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
      } catch (error: LinkageError) {
        LinkageCell.keep(5, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(holder, first, second) as UnknownFieldException
    } catch (thrown: Throwable) {
      LinkageCell.pass(thrown)
    }
  }

  /**
   * Slot 6, used when the loop's reading check, or the check after the sequential pass, throws.
   */
  private fun loopFailure(holder: Any, first: Long, second: Long): UnknownFieldException {
    var linked: LinkageCell? = LinkageCell.cells.get(6)
    if (linked == null) {
      linked = try {
        LinkageCell.keep(6, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
      } catch (error: LinkageError) {
        LinkageCell.keep(6, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(holder, first, second) as UnknownFieldException
    } catch (thrown: Throwable) {
      LinkageCell.pass(thrown)
    }
  }

  /**
   * Holds either a linked value or the LinkageError from linking. get rethrows the stored error on
   * every call, so a failed link fails the same way each time and is never retried.
   */
  private class LinkageCell(private val value: Any?, private val error: LinkageError?) {
    fun get(): Any? {
      if (error != null) {
        throw error
      }
      return value
    }

    companion object {
      /**
       * Seven slots, one for each index 0 to 6 used by the linking methods above.
       */
      val cells: AtomicReferenceArray<LinkageCell?> = AtomicReferenceArray(7)

      fun keep(cell: Int, value: Any?, error: LinkageError?): LinkageCell {
        // compareAndSet only fills an empty slot, so when threads race, every caller gets the
        // first stored cell and not necessarily the one it built.
        cells.compareAndSet(cell, null, LinkageCell(value, error))
        return cells.get(cell)!!
      }

      /**
       * Calls the bootstrap and accepts the result only if it is a CallSite whose target type
       * equals the requested type. Other failures are wrapped in BootstrapMethodError, including
       * the WrongMethodTypeException and ClassCastException thrown here, while Errors pass through
       * unchanged.
       */
      fun site(bootstrap: MethodHandle, lookup: Any?, name: Any?, callerType: Any?): Any? {
        try {
          val callSite = bootstrap.invokeWithArguments(lookup, name, callerType)
          if (callSite is CallSite) {
            if (callSite.target.type() == callerType) {
              return callSite
            }
            throw WrongMethodTypeException()
          }
          throw ClassCastException()
        } catch (error: Error) {
          throw error
        } catch (error: Throwable) {
          throw BootstrapMethodError(error)
        }
      }

      fun constant(bootstrap: MethodHandle, lookup: Any?, name: Any?, asType: Any?): Any? {
        try {
          if (bootstrap.type().parameterCount() >= 2) {
            if (bootstrap.type().parameterType(0) == MethodHandles.Lookup::class.java) {
              val identity: MethodHandle = MethodHandles.identity(asType as Class<*>)
              return identity.invoke(bootstrap.invokeWithArguments(lookup, name, asType))
            }
          }
          throw BootstrapMethodError()
        } catch (error: Error) {
          throw error
        } catch (error: Throwable) {
          throw BootstrapMethodError(error)
        }
      }

      /**
       * Maps a reflective exception to a LinkageError: an existing LinkageError cause is returned
       * directly. Otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException
       * get their matching Error, and anything else gets IncompatibleClassChangeError.
       */
      fun failure(holder: ReflectiveOperationException): LinkageError {
        if (holder.cause is LinkageError) {
          return holder.cause as LinkageError
        } else {
          var result: LinkageError = IncompatibleClassChangeError(holder.message)
          if (holder is IllegalAccessException) {
            result = IllegalAccessError(holder.message)
          }
          if (holder is NoSuchMethodException) {
            result = NoSuchMethodError(holder.message)
          }
          if (holder is NoSuchFieldException) {
            result = NoSuchFieldError(holder.message)
          }
          // The cause is the original exception's cause if it has one, or else the exception
          // itself.
          result.initCause((if (holder.cause == null) holder as Throwable else holder.cause))
          return result
        }
      }

      /**
       * Declared Nothing, so callers' catch blocks need no return after calling it.
       */
      fun pass(holder: Throwable): Nothing {
        throw holder
      }
    }
  }
}
