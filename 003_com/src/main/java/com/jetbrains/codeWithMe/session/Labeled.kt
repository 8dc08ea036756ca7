/*
 * Defines a contract for types that expose a read-only string label.
 */
package com.jetbrains.codeWithMe.session

public interface Labeled {
    public val label: String
}
