/*
 * Copies each emitted list of available call endpoints onto the given service, replacing whatever
 * list it held before.
 */
package ru.solnovan.messenger

import androidx.core.telecom.CallEndpointCompat
import kotlinx.coroutines.flow.FlowCollector

internal class CallEndpointsCollector(
    private val service: CallService,
) : FlowCollector<List<CallEndpointCompat>> {
    override suspend fun emit(value: List<CallEndpointCompat>) {
        service.endpoints = value
    }
}
