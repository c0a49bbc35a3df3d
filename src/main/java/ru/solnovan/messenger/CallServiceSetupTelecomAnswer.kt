package ru.solnovan.messenger

/**
 * The call type is unused, so every answer goes through answerFromSystem.
 */
internal suspend fun CallService.setupTelecomAnswer(callType: Int) = answerFromSystem()
