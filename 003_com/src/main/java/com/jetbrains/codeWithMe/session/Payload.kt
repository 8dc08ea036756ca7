/*
 * Pairs a byte array with a label made from a random UUID string; the private constructor means
 * instances come only from the two factory methods.
 */
package com.jetbrains.codeWithMe.session

import java.util.UUID.randomUUID

public class Payload
private constructor(public val label: String, public val data: ByteArray) {

    public companion object FACTORY {
        public fun forData(theData: ByteArray): Payload = Payload(randomUUID().toString(), theData)

        /**
         * Stands for "no data" with an empty array rather than null.
         */
        public fun withoutData(): Payload = Payload(randomUUID().toString(), byteArrayOf())
    }
}
