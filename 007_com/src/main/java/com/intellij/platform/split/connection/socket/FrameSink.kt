package com.intellij.platform.split.connection.socket

/** A channel end known by its name: the one name-only interface is [SplitChannel]. */
typealias FrameSink = SplitChannel
