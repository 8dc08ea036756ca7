/*
 * Binds EnumSerializerBase to every UnknownAwareEnum constant, passing Unknown as its second
 * argument.
 */
package com.jetbrains.codeWithMe.bundle

class EnumWithUnknownSerializer : EnumSerializerBase<UnknownAwareEnum>(
  UnknownAwareEnum.values(),
  UnknownAwareEnum.Unknown)
