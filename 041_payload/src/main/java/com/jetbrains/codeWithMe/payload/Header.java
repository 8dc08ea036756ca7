package com.jetbrains.codeWithMe.payload;

/**
 * Header that travels with a {@link BinaryPayload}; callers read it through {@link BinaryPayload#getHeader()}.
 */
public final class Header {
}
