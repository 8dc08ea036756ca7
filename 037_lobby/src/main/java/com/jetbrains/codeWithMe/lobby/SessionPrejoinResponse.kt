/*
 * Serializable record of project, user, IDE build and launch/join link strings, plus an optional
 * join token.
 */
package com.jetbrains.codeWithMe.lobby

import kotlinx.serialization.Serializable

/**
 * The nullable join token is encoded through HideableStringSerializer, not the default serializer.
 */
@Serializable
data class SessionPrejoinResponse(
  val projectName: String,
  val userMoniker: String,
  val idePresentableName: String,
  val ijClientBuildNumber: String,
  val sessionLauncherUrl: String,
  val joinLink: String,
  @Serializable(HideableStringSerializer::class)
  val joinToken: HideableString?
)
