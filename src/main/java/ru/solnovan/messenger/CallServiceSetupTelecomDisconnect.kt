/*
 * Any telecom disconnect ends the call, whatever its cause.
 */
package ru.solnovan.messenger

import android.telecom.DisconnectCause

internal suspend fun CallService.setupTelecomDisconnect(cause: DisconnectCause) = end(false)
