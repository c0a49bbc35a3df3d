/*
 * Forwards each current-endpoint change of the call to CurrentEndpointCollector.
 */
package ru.solnovan.messenger

import androidx.core.telecom.CallControlScope

internal suspend fun collectCurrentEndpoint(
    scope: CallControlScope,
) {
    scope.currentCallEndpoint.collect(CurrentEndpointCollector)
}
