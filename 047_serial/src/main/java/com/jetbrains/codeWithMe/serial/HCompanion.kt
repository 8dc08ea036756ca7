/*
 * Supplies the serializer for HHolder by returning HSerializers, cast without a check to
 * KSerializer<HHolder>; the public constructor only delegates to the private one.
 */
package com.jetbrains.codeWithMe.serial

import kotlin.jvm.internal.DefaultConstructorMarker

@Suppress("unused_parameter", "deprecation", "ArrayInDataClass", "EnumEntryName", "UNCHECKED_CAST")
public class HCompanion private constructor() {
  public constructor(marker: DefaultConstructorMarker?) : this()

  public fun serializer(): kotlinx.`serialization`.KSerializer<HHolder>
      = HSerializers as
      kotlinx.`serialization`.KSerializer<HHolder>
}
