/*
 * Contract for values exposing a required name and an optional, nullable alias.
 */
package com.jetbrains.codeWithMe.linkage

interface Aliased {
    val name: String
    val alias: String?
}
