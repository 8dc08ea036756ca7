/*
 * Holds a byte array with its Header and returns both unchanged through getters.
 */
package com.jetbrains.codeWithMe.payload;

public class BinaryPayload {
    private final byte[] data;
    private final Header header;
    public BinaryPayload(byte[] data, Header header) {
        // The array is stored by reference, so caller changes to it also show through getData.
        this.data = data;
        this.header = header;
    }
    public byte[] getData() {
        return data;
    }
    public Header getHeader() {
        return header;
    }
}
