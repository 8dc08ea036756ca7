/*
 * Holds one configuration record as an immutable, serializable value; because of the import
 * aliases, first, second, items and parent are ArtifactInfo, type is ConnectionKind, kind is
 * RemoteSettings and flags holds Capability values.
 */
package com.jetbrains.codeWithMe.config

import com.jetbrains.codeWithMe.config.ArtifactInfo as FeatureFlags
import com.jetbrains.codeWithMe.config.ConnectionKind as EntryType
import com.jetbrains.codeWithMe.config.RemoteSettings as EntryKind
import com.jetbrains.codeWithMe.session.Capability as EntryFlag

import kotlinx.serialization.Serializable

/**
 * id, name, type, first and second have no default, so decoding fails when any is absent from the
 * input; every other property falls back to null, or false for flag.
 */
@Serializable
public data class ConfigEntry(
  public val id: String,
  public val name: String,
  public val type: EntryType,
  public val label: String? = null,
  public val description: String? = null,
  public val first: FeatureFlags,
  public val second: FeatureFlags,
  public val flag: Boolean = false,
  public val items: List<FeatureFlags>? = null,
  public val parent: FeatureFlags? = null,
  public val kind: EntryKind? = null,
  public val flags: Set<EntryFlag>? = null,
  public val enabled: Boolean? = null,
  public val tag: String? = null,
  public val extra: Map<String, String>? = null,
  public val note: String? = null,
  public val hidden: Boolean? = null,
)
