/*
 * Joins the call's media; any failure other than cancellation ends the call instead of
 * propagating.
 */
package ru.solnovan.messenger

import java.util.concurrent.CancellationException

internal suspend fun joinMediaOrEnd(
    service: CallService,
) {
    try {
        service.joinMedia()
    } catch (exception: Exception) {
        if (exception !is CancellationException) {
            service.end()
        }
    }
}
