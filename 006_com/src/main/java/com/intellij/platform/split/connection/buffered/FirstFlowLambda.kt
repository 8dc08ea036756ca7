/*
 * Suspends until the FilteredFlow over the owner's items emits once, discarding the value.
 */
package com.intellij.platform.split.connection.buffered

import kotlinx.coroutines.flow.first

internal object FirstFlowLambda {
    suspend fun collectFirst(owner: Helpers) {
        FilteredFlow(owner.items).first()
    }
}
