package com.jetbrains.rd.platform.codeWithMe.net.channel

/** A connection end known by its name: the one name-only interface is socket.SplitChannel. */
typealias Connection = com.intellij.platform.split.connection.socket.SplitChannel
