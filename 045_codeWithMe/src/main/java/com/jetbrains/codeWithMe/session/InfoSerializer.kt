/*
 * Converts ClientInfo to and from a 16-element kotlinx.serialization structure. The element names
 * in the descriptor are rebuilt at load time: init unpacks packed runs into a string table, then
 * decodes one table slot per name and registers the names in element order. Element indices must
 * agree across the descriptor, childSerializers and both branches of deserialize. While decoding,
 * deserialize records each element it reads as a bit in a mask and passes that mask to the
 * ClientInfo constructor. serialize writes nothing itself and hands the element writes to
 * ClientInfo.write.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.jetbrains.codeWithMe.session

import com.jetbrains.codeWithMe.config.ConnectionKind as EndpointKind

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

/**
 * Implements GeneratedSerializer, so besides the descriptor it must supply childSerializers in the
 * same index order as the descriptor's elements.
 */
@OptIn(InternalSerializationApi::class)
@Deprecated("This synthesized declaration should not be used directly", ReplaceWith(""), DeprecationLevel.HIDDEN)
object InfoSerializer : GeneratedSerializer<ClientInfo> {
    /**
     * Has no initializer; the init block assigns it exactly once, after all 16 elements have been
     * added.
     */
    override val descriptor: SerialDescriptor

    /**
     * Position n is the serializer for element n, for example 2 for the endpoint kind and 10 for
     * the credentials, and each entry matches the serializer deserialize passes for that index;
     * nullable wrappers mark the elements that may decode to null.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(String.serializer(),
        String.serializer(),
        EndpointKind.serializer(),
        String.serializer().nullable,
        String.serializer().nullable,
        String.serializer(),
        String.serializer(),
        Boolean.serializer(),
        ListSerializer(String.serializer()).nullable,
        String.serializer().nullable,
        CredentialsSerializer.nullable,
        SetSerializer(Feature.serializer()).nullable,
        Boolean.serializer().nullable,
        String.serializer().nullable,
        MapSerializer(String.serializer(), String.serializer()).nullable,
        String.serializer().nullable)

    /**
     * Reads one structure either in a single fixed-order pass or by looping over element indices
     * the format reports, then builds ClientInfo from the collected locals and the seen-element
     * mask.
     */
    override fun deserialize(decoder: Decoder): ClientInfo {
        try {
            // Keeps the index loop running until the decoder reports the end of the structure.
            var flag = true
            var id: String? = null
            var name: String? = null
            var endpointKind: EndpointKind? = null
            var updatesChannel: String? = null
            var application: String? = null
            var applicationVersion: String? = null
            var apiVersion: String? = null
            // The only non-null local with a default, so an absent element 7 yields false rather
            // than null.
            var selfHosted: kotlin.Boolean = false
            var thinClientNames: List<String>? = null
            var localIpCached: String? = null
            var credentials: Credentials? = null
            var acceptFeatures: Set<Feature>? = null
            var setupTransient: kotlin.Boolean? = null
            var baseImageId: String? = null
            var environmentVariables: Map<String, String>? = null
            var instanceId: String? = null
            // Bit n is set once element n has been decoded; for example, reading only elements 0,
            // 1 and 5 leaves 1 + 2 + 32 = 35.
            var seenMask: Int = 0
            var index: Int = 0
            // The same descriptor instance must be passed to beginStructure, to every element call
            // and to endStructure.
            val inlineDescriptor: SerialDescriptor = this.descriptor
            val compositeDecoder: CompositeDecoder = decoder.beginStructure(inlineDescriptor)
            // When the format promises that every element arrives in index order, elements 0
            // through 15 are read in one straight pass without asking for indices.
            if (compositeDecoder.decodeSequentially()) {
                id = compositeDecoder.decodeStringElement(inlineDescriptor, 0x0)
                // Each decode is followed by setting that element's bit, so the mask always lists
                // exactly the elements read.
                seenMask = (seenMask or (1 shl 0))
                name = compositeDecoder.decodeStringElement(inlineDescriptor, 0x1)
                seenMask = (seenMask or (1 shl 1))
                // The current local is passed as the previous value, which the decoder may use
                // when an element repeats.
                endpointKind = compositeDecoder.decodeSerializableElement(inlineDescriptor, 0x2, EndpointKind.serializer(), endpointKind)
                seenMask = (seenMask or (1 shl 2))
                updatesChannel = compositeDecoder.decodeNullableSerializableElement(inlineDescriptor,
                    0x3, String.serializer(),
                    updatesChannel)
                seenMask = (seenMask or (1 shl 3))
                application = compositeDecoder.decodeNullableSerializableElement(inlineDescriptor,
                    0x4, String.serializer(),
                    application)
                seenMask = (seenMask or (1 shl 4))
                applicationVersion = compositeDecoder.decodeStringElement(inlineDescriptor, 0x5)
                seenMask = (seenMask or (1 shl 5))
                apiVersion = compositeDecoder.decodeStringElement(inlineDescriptor, 0x6)
                seenMask = (seenMask or (1 shl 6))
                // Booleans use the primitive element call, so element 7 cannot be null on this
                // path.
                selfHosted = compositeDecoder.decodeBooleanElement(inlineDescriptor, 0x7)
                seenMask = (seenMask or (1 shl 7))
                thinClientNames = compositeDecoder.decodeNullableSerializableElement(inlineDescriptor,
                    0x8, ListSerializer(String.serializer()),
                    thinClientNames)
                seenMask = (seenMask or (1 shl 8))
                localIpCached = compositeDecoder.decodeNullableSerializableElement(inlineDescriptor,
                    0x9, String.serializer(), localIpCached)
                seenMask = (seenMask or (1 shl 9))
                credentials = compositeDecoder.decodeNullableSerializableElement(inlineDescriptor,
                    0xa, CredentialsSerializer,
                    credentials)
                seenMask = (seenMask or (1 shl 10))
                acceptFeatures = compositeDecoder.decodeNullableSerializableElement(inlineDescriptor,
                    0xb, SetSerializer(Feature.serializer()),
                    acceptFeatures)
                seenMask = (seenMask or (1 shl 11))
                setupTransient = compositeDecoder.decodeNullableSerializableElement(inlineDescriptor,
                    0xc, Boolean.serializer(),
                    setupTransient)
                seenMask = (seenMask or (1 shl 12))
                baseImageId = compositeDecoder.decodeNullableSerializableElement(inlineDescriptor,
                    0xd, String.serializer(),
                    baseImageId)
                seenMask = (seenMask or (1 shl 13))
                environmentVariables = compositeDecoder.decodeNullableSerializableElement(inlineDescriptor,
                    0xe,
                    MapSerializer(String.serializer(),
                        String.serializer()), environmentVariables)
                seenMask = (seenMask or (1 shl 14))
                instanceId = compositeDecoder.decodeNullableSerializableElement(inlineDescriptor,
                    0xf, String.serializer(), instanceId)
                seenMask = (seenMask or (1 shl 15))
            } else {
                // Formats that may reorder or omit elements are handled here, one element per
                // iteration.
                continueOrDie@ while (flag) {
                    index = compositeDecoder.decodeElementIndex(inlineDescriptor)
                    // Dispatches on the reported index; -1 (CompositeDecoder.DECODE_DONE) stops
                    // the loop, 0 to 15 go to their element, and any other index throws
                    // UnknownFieldException.
                    when (index) {
                        -1 -> flag = false
                        0x0 -> {
                            id = compositeDecoder.decodeStringElement(inlineDescriptor, 0x0)
                            seenMask = (seenMask or (1 shl 0))
                        }

                        0x1 -> {
                            name = compositeDecoder.decodeStringElement(inlineDescriptor, 0x1)
                            seenMask = (seenMask or (1 shl 1))
                        }

                        0x2 -> {
                            // A repeated index overwrites the local and sets the same bit again,
                            // so duplicates leave the mask unchanged.
                            endpointKind = compositeDecoder.decodeSerializableElement(inlineDescriptor, 0x2,
                                EndpointKind.serializer(),
                                endpointKind)
                            seenMask = (seenMask or (1 shl 2))
                        }

                        0x3 -> {
                            // Nullable elements may decode to null yet still set their bit, so a
                            // set bit means the element was present, not that it held a value.
                            updatesChannel = compositeDecoder.decodeNullableSerializableElement(inlineDescriptor,
                                0x3, String.serializer(),
                                updatesChannel)
                            seenMask = (seenMask or (1 shl 3))
                        }

                        0x4 -> {
                            application = compositeDecoder.decodeNullableSerializableElement(inlineDescriptor,
                                0x4, String.serializer(),
                                application)
                            seenMask = (seenMask or (1 shl 4))
                        }

                        0x5 -> {
                            applicationVersion = compositeDecoder.decodeStringElement(inlineDescriptor, 0x5)
                            seenMask = (seenMask or (1 shl 5))
                        }

                        0x6 -> {
                            apiVersion = compositeDecoder.decodeStringElement(inlineDescriptor, 0x6)
                            seenMask = (seenMask or (1 shl 6))
                        }

                        0x7 -> {
                            selfHosted = compositeDecoder.decodeBooleanElement(inlineDescriptor, 0x7)
                            seenMask = (seenMask or (1 shl 7))
                        }

                        0x8 -> {
                            thinClientNames = compositeDecoder.decodeNullableSerializableElement(inlineDescriptor,
                                0x8, ListSerializer(String.serializer()),
                                thinClientNames)
                            seenMask = (seenMask or (1 shl 8))
                        }

                        0x9 -> {
                            localIpCached = compositeDecoder.decodeNullableSerializableElement(inlineDescriptor,
                                0x9, String.serializer(),
                                localIpCached)
                            seenMask = (seenMask or (1 shl 9))
                        }

                        0xa -> {
                            credentials = compositeDecoder.decodeNullableSerializableElement(inlineDescriptor,
                                0xa, CredentialsSerializer,
                                credentials)
                            seenMask = (seenMask or (1 shl 10))
                        }

                        0xb -> {
                            acceptFeatures = compositeDecoder.decodeNullableSerializableElement(inlineDescriptor,
                                0xb, SetSerializer(Feature.serializer()),
                                acceptFeatures)
                            seenMask = (seenMask or (1 shl 11))
                        }

                        0xc -> {
                            setupTransient = compositeDecoder.decodeNullableSerializableElement(inlineDescriptor,
                                0xc, Boolean.serializer(),
                                setupTransient)
                            seenMask = (seenMask or (1 shl 12))
                        }

                        0xd -> {
                            baseImageId = compositeDecoder.decodeNullableSerializableElement(inlineDescriptor,
                                0xd, String.serializer(),
                                baseImageId)
                            seenMask = (seenMask or (1 shl 13))
                        }

                        0xe -> {
                            environmentVariables = compositeDecoder.decodeNullableSerializableElement(inlineDescriptor,
                                0xe,
                                MapSerializer(String.serializer(),
                                    String.serializer()), environmentVariables)
                            seenMask = (seenMask or (1 shl 14))
                        }

                        0xf -> {
                            instanceId = compositeDecoder.decodeNullableSerializableElement(inlineDescriptor,
                                0xf, String.serializer(), instanceId)
                            seenMask = (seenMask or (1 shl 15))
                        }

                        else -> throw UnknownFieldException(index)
                    }
                }
            }

            // Ends the structure only after every element has been read; an exception earlier in
            // the method skips this call.
            compositeDecoder.endStructure(inlineDescriptor)
            // Passes the mask first so the constructor knows which elements were present; required
            // locals that were never read are still null here, and the trailing argument is always
            // null.
            return ClientInfo(seenMask, id, name, endpointKind, updatesChannel, application, applicationVersion, apiVersion, selfHosted,
                thinClientNames, localIpCached, credentials, acceptFeatures, setupTransient, baseImageId,
                environmentVariables, instanceId, null)
        } catch (exception: UnknownFieldException) {
            // unwrap returns the same exception, so the caught UnknownFieldException is rethrown
            // unchanged.
            throw exception.unwrap()
        }
    }

    /**
     * Brackets the element writes between beginStructure and endStructure with the shared
     * descriptor.
     */
    override fun serialize(encoder: Encoder, value: ClientInfo) {
        val inlineDescriptor: SerialDescriptor = this.descriptor
        val compositeEncoder: CompositeEncoder = encoder.beginStructure(inlineDescriptor)
        // ClientInfo.write receives the open composite encoder and descriptor and writes the
        // elements.
        ClientInfo.write(value, compositeEncoder, inlineDescriptor)
        // Must run after write so the encoder can close the structure it opened.
        compositeEncoder.endStructure(inlineDescriptor)
    }

    /**
     * Identity mapping that returns the receiver.
     */
    private fun UnknownFieldException.unwrap(): UnknownFieldException {
        return this
    }

    /**
     * Holds the masked strings produced by unpackStrings; its 20 slots bound both the number of
     * unpacked parts and the slot numbers decodeString may use.
     */
    private val encodedStrings = arrayOfNulls<String>(20)

    /**
     * Cache parallel to encodedStrings; a non-null slot means that entry has already been decoded.
     */
    private val decodedStrings = arrayOfNulls<String>(20)

    // Splits a packed run into its length-prefixed parts, unmasks each part and stores it in the encoded table
    private fun unpackStrings(packed: String, firstLength: Int, mask: Int, start: Int): Int {
        // count is the next free slot, so a second call can start where the first one ended by
        // passing the first call's return value as start.
        var count = start
        var partLength = firstLength
        // Starting at -1 lets the increment at the top of the loop handle both the first part and
        // skipping each length character; with firstLength 3, the part spans indices 0 to 2, index
        // 3 holds the next length, and the next part starts at 4.
        var offset = -1
        while (true) {
            offset++
            val part = packed.substring(offset, offset + partLength).toCharArray()
            var position = 0
            do {
                // The position value repeats every 7 characters, so position 7 reuses the value
                // for position 0.
                val positionMask = when (position % 7) {
                    0 -> 103
                    1 -> 62
                    2 -> 116
                    3 -> 125
                    4 -> 43
                    5 -> 46
                    else -> 8
                }
                // XOR with mask combined with the position value; applying the same step twice
                // gives back the original character.
                part[position] = (part[position].code xor (mask xor positionMask)).toChar()
                position++
            } while (position < part.size)
            // Interning makes equal texts share a single String instance.
            encodedStrings[count++] = String(part).intern()
            offset += partLength
            // Returns the next free slot once the offset reaches the end, so the packed text must
            // end exactly where a part ends.
            if (offset >= packed.length) {
                return count
            }
            // The character right after a part holds the next part's length as its char code.
            partLength = packed[offset].code
        }
    }

    // Decodes the encoded table entry selected by seed and key once and caches the result
    private fun decodeString(seed: Int, delimiter: Int, key: Int): String {
        // XORs seed, key and a constant and keeps the low 16 bits; the result indexes both 20-slot
        // arrays, so callers must choose seed and key so that it falls between 0 and 19.
        val slot = seed xor key xor 0xFFFFFD87.toInt() and 0xFFFF
        // Decodes a slot only the first time it is requested; later calls return the cached
        // string.
        if (decodedStrings[slot] == null) {
            val encoded = encodedStrings[slot]!!.toCharArray()
            // The low byte of the first stored character picks a KEY_TABLE entry; masking with
            // 0xFF keeps the index between 0 and 255.
            val i = KEY_TABLE[encoded[0].code and 0xFF]
            // The low byte of delimiter xor key seeds the even-position key and the next byte
            // seeds the odd-position key, and the table value is subtracted from each.
            val key0 = delimiter xor key
            var key1 = (key0 and 0xFF) - i
            // Wraps a negative difference back into 0 to 255; for a low byte of 0x10 and a table
            // value of 0x20, -16 becomes 240.
            if (key1 < 0) {
                key1 += 256
            }
            var key2 = ((key0 and 0xFFFF) ushr 8) - i
            if (key2 < 0) {
                key2 += 256
            }
            var i1 = 0
            while (i1 < encoded.size) {
                // Even and odd positions use separate running keys, so the two interleaved
                // sequences are decoded independently.
                if (i1 % 2 == 0) {
                    encoded[i1] = (encoded[i1].code xor key1).toChar()
                    // Rotates the 8-bit key right by 3 and mixes in the decoded character; for key
                    // 0x01, the shift gives 0 and the left shift by 5 gives 0x20, which is XORed
                    // with the character and masked to a byte, so each output depends on the
                    // characters before it.
                    key1 = ((key1 ushr 3 or (key1 shl 5)) xor encoded[i1].code) and 0xFF
                } else {
                    encoded[i1] = (encoded[i1].code xor key2).toChar()
                    key2 = ((key2 ushr 3 or (key2 shl 5)) xor encoded[i1].code) and 0xFF
                }
                i1++
            }
            // The decoded text is interned before caching, so repeated lookups return the same
            // instance.
            decodedStrings[slot] = String(encoded).intern()
        }
        return decodedStrings[slot]!!
    }

    /**
     * Lookup table with 256 entries, indexed by the first encoded character in decodeString.
     */
    private val KEY_TABLE = intArrayOf(
        0x5D,
        0x0F,
        0x0B,
        0x01,
        0x17,
        0x6D,
        0xD7,
        0x9E,
        0x95,
        0x5C,
        0x7D,
        0xA0,
        0x51,
        0xA8,
        0xD0,
        0x16,
        0x4B,
        0xA2,
        0x98,
        0x45,
        0xE3,
        0x8C,
        0xF2,
        0x30,
        0x5F,
        0xBF,
        0x2E,
        0x91,
        0x7E,
        0x83,
        0xC7,
        0xF4,
        0xA1,
        0x43,
        0x47,
        0xBB,
        0x92,
        0x9B,
        0xBE,
        0x82,
        0xA9,
        0xE8,
        0x4F,
        0xD4,
        0x3B,
        0xAA,
        0x29,
        0x1C,
        0xF0,
        0x20,
        0x57,
        0xDE,
        0xA4,
        0x48,
        0xB3,
        0xE4,
        0xB7,
        0xF6,
        0x50,
        0x4E,
        0xCA,
        0xC0,
        0xF3,
        0x2D,
        0xE2,
        0x46,
        0x11,
        0x87,
        0xAE,
        0xD1,
        0x86,
        0x49,
        0xEE,
        0x99,
        0x0A,
        0x05,
        0x6C,
        0x40,
        0x1B,
        0xD5,
        0x9A,
        0x44,
        0x88,
        0x59,
        0x9D,
        0x68,
        0x97,
        0x32,
        0x67,
        0xE5,
        0xB2,
        0xA7,
        0xE9,
        0xB9,
        0xFC,
        0x06,
        0x89,
        0xC9,
        0x3C,
        0x6F,
        0xE7,
        0xB4,
        0x15,
        0x6B,
        0x07,
        0x34,
        0x2C,
        0x39,
        0x18,
        0x63,
        0x85,
        0xCE,
        0xFF,
        0x60,
        0xED,
        0xAC,
        0x14,
        0x1A,
        0x08,
        0x33,
        0x36,
        0x1E,
        0xC3,
        0xC8,
        0x12,
        0x4D,
        0x0D,
        0x55,
        0x35,
        0xEC,
        0xD8,
        0x26,
        0x3E,
        0x84,
        0xA3,
        0x41,
        0x21,
        0x3A,
        0x8F,
        0x8A,
        0xBC,
        0xEB,
        0x3D,
        0xB0,
        0x96,
        0x69,
        0x0C,
        0xDC,
        0x09,
        0xCD,
        0x2F,
        0x56,
        0xCB,
        0xC5,
        0xAF,
        0x8B,
        0x4A,
        0x75,
        0x22,
        0x74,
        0x38,
        0x54,
        0xD9,
        0x0E,
        0xA5,
        0xC4,
        0x66,
        0xBD,
        0x2B,
        0x42,
        0x94,
        0xDB,
        0xF1,
        0x5E,
        0x76,
        0x7B,
        0xC1,
        0x61,
        0x1F,
        0x5B,
        0x31,
        0x8D,
        0x5A,
        0xEF,
        0xDD,
        0x27,
        0xFD,
        0x02,
        0x2A,
        0x7A,
        0x13,
        0x3F,
        0xAB,
        0x79,
        0x62,
        0xDA,
        0x19,
        0x25,
        0x10,
        0x00,
        0xFE,
        0xBA,
        0xF5,
        0x23,
        0x90,
        0x7F,
        0xF8,
        0x93,
        0x1D,
        0xFA,
        0xC6,
        0xE0,
        0xE1,
        0x64,
        0xC2,
        0xCC,
        0x77,
        0x03,
        0x72,
        0xB5,
        0xF7,
        0xA6,
        0x80,
        0x28,
        0xD3,
        0xD2,
        0x8E,
        0xFB,
        0xDF,
        0xB8,
        0x4C,
        0x6E,
        0x52,
        0x37,
        0x24,
        0x53,
        0xAD,
        0x9C,
        0x78,
        0x70,
        0x6A,
        0xD6,
        0xB6,
        0x7C,
        0xEA,
        0xE6,
        0x71,
        0x58,
        0x9F,
        0x65,
        0x04,
        0x81,
        0xF9,
        0xB1,
        0xCF,
        0x73
    )

    /**
     * Runs after the property initializers above it, so the string tables and KEY_TABLE already
     * exist when it starts; putting it earlier in the object would let it run before they are set.
     */
    init {
        // The return value is the next free slot, so the second run is appended after the first
        // instead of overwriting it.
        val unpackedCount = unpackStrings("", 7, 73, 0)
        unpackStrings("", 8, 5, unpackedCount)
        // Only the low 32 bits are used, because every decodeString call passes key.toInt().
        val key = 108684969588196L
        // The first decoded string becomes the descriptor's serial name.
        val className = decodeString(-822202110 - -(-26786 and 65535), 822202110 - (-27901 and 65535), key.toInt())
        // Declares 16 elements, which must equal the number of addElement calls below and the size
        // of childSerializers.
        val inlineDescriptor = PluginGeneratedSerialDescriptor(className, this, 16)
        var fieldName = decodeString(-822202110 - -(-26779 and 65535), 822202110 - (-22299 and 65535), key.toInt())
        // Elements are indexed in the order they are added; false marks a required element.
        // Elements 0, 1, 2, 5 and 6 are required.
        inlineDescriptor.addElement(fieldName, false)
        fieldName = decodeString(-822202110 - -(-26780 and 65535), 822202110 - 26281, key.toInt())
        inlineDescriptor.addElement(fieldName, false)
        fieldName = decodeString(-822202110 - -(-26781 and 65535), -822202110 - -23178, key.toInt())
        inlineDescriptor.addElement(fieldName, false)
        fieldName = decodeString(-822202110 - -(-26782 and 65535), 822202110 - 31025, key.toInt())
        // true marks an optional element. Elements 3, 4 and 7 through 15 are optional.
        inlineDescriptor.addElement(fieldName, true)
        fieldName = decodeString(-822202110 - -(-26775 and 65535), 822202110 - (-29909 and 65535), key.toInt())
        inlineDescriptor.addElement(fieldName, true)
        fieldName = decodeString(-822202110 - -(-26776 and 65535), -822202110 - -26045, key.toInt())
        inlineDescriptor.addElement(fieldName, false)
        fieldName = decodeString(-822202110 - -(-26777 and 65535), -822202110 - -(-26011 and 65535), key.toInt())
        inlineDescriptor.addElement(fieldName, false)
        fieldName = decodeString(-822202110 - -(-26778 and 65535), -822202110 - -(-24515 and 65535), key.toInt())
        inlineDescriptor.addElement(fieldName, true)
        fieldName = decodeString(-822202110 - -(-26771 and 65535), -822202110 - -(-27115 and 65535), key.toInt())
        inlineDescriptor.addElement(fieldName, true)
        fieldName = decodeString(-822202110 - -(-26772 and 65535), 822202110 - (-20638 and 65535), key.toInt())
        inlineDescriptor.addElement(fieldName, true)
        fieldName = decodeString(-822202110 - -(-26773 and 65535), 822202110 - (-16220 and 65535), key.toInt())
        inlineDescriptor.addElement(fieldName, true)
        fieldName = decodeString(-822202110 - -(-26774 and 65535), 822202110 - 20837, key.toInt())
        inlineDescriptor.addElement(fieldName, true)
        fieldName = decodeString(-822202110 - -(-26767 and 65535), 822202110 - (-22983 and 65535), key.toInt())
        inlineDescriptor.addElement(fieldName, true)
        fieldName = decodeString(-822202110 - -(-26768 and 65535), -822202110 - -(-17529 and 65535), key.toInt())
        inlineDescriptor.addElement(fieldName, true)
        fieldName = decodeString(-822202110 - -(-26769 and 65535), 822202110 - (-32356 and 65535), key.toInt())
        inlineDescriptor.addElement(fieldName, true)
        fieldName = decodeString(-822202110 - -(-26770 and 65535), -822202110 - -30698, key.toInt())
        inlineDescriptor.addElement(fieldName, true)
        // The descriptor is published only after all names are registered.
        descriptor = inlineDescriptor
    }
}
