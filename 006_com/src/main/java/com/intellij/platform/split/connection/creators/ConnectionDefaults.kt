package com.intellij.platform.split.connection.creators

internal class ConnectionDefaults private constructor()
