/*
 * Turns enum constants into their serial key strings and back for kotlinx.serialization, and
 * decodes any unknown string to the fallback constant. The constructor builds the key lookup map
 * and a string descriptor named after the runtime class, while the companion separately holds an
 * int array.
 */
package com.jetbrains.codeWithMe.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializes an enum as its key string; unknown keys decode to [defaultValue].
 */
open class KeyedEnumSerializer<E>(enums: Array<E>, private val defaultValue: E) :
    KSerializer<E> where E : Enum<E>, E : KeyedEnum {

    private val keyToEnum: Map<String, E>
    final override val descriptor: SerialDescriptor

    init {
        // With duplicate keys, associateBy keeps the last constant, so that key decodes to it.
        keyToEnum = enums.associateBy { it.serialKey() }
        descriptor = PrimitiveSerialDescriptor(javaClass.name, PrimitiveKind.STRING)
    }

    override fun serialize(encoder: Encoder, value: E) {
        encoder.encodeString(value.serialKey())
    }

    override fun deserialize(decoder: Decoder): E {
        // An unknown key gives null here and falls through to defaultValue rather than failing.
        val en = keyToEnum[decoder.decodeString()]
        if (en != null) return en
        return defaultValue
    }

    companion object {
        // Shared int array, set once when the class is initialized.
        private var keys: IntArray? = null

        @JvmStatic
        fun setKeys(value: IntArray?) {
            keys = value
        }

        @JvmStatic
        fun getKeys(): IntArray? = keys

        init {
            setKeys(IntArray(2))
        }
    }
}
