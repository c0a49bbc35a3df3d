/*
 * Forwards each mute change of the call to a MuteCollector.
 */
package ru.solnovan.messenger

import androidx.core.telecom.CallControlScope

internal suspend fun collectMute(
    scope: CallControlScope,
    service: CallService,
) {
    scope.isMuted.collect(MuteCollector(service))
}
