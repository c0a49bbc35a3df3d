/*
 * Forwards each available-endpoints list of the call into the service through
 * CallEndpointsCollector.
 */
package ru.solnovan.messenger

import androidx.core.telecom.CallControlScope

internal suspend fun collectEndpoints(
    scope: CallControlScope,
    service: CallService,
) {
    scope.availableEndpoints.collect(CallEndpointsCollector(service))
}
