/*
 * Gives every IProtocol a deferredIconsModel property. It returns that protocol's extension of
 * this type, creating it on first access through create with the protocol's own lifetime.
 */
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol

@Suppress("EXPERIMENTAL_API_USAGE","EXPERIMENTAL_UNSIGNED_LITERALS","PackageDirectoryMismatch","UnusedImport","unused","LocalVariableName","CanBeVal","PropertyName","EnumEntryName","ClassName","ObjectPropertyName","UnnecessaryVariable","SpellCheckingInspection")
val IProtocol.deferredIconsModel get() = getOrCreateExtension(DeferredIconsModel::class) { @Suppress("DEPRECATION") DeferredIconsModel.create(lifetime, this) }
