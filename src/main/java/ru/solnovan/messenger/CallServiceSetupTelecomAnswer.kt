package ru.solnovan.messenger

/**
 * The argument i is unused, so every answer goes through answerFromSystem.
 */
internal suspend fun CallService.setupTelecomAnswer(i: Int) = answerFromSystem()
