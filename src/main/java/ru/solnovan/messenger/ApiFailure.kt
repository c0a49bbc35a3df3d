/*
 * Exception that carries a numeric code alongside its message.
 */
package ru.solnovan.messenger

class ApiFailure(val code: Int, message: String) : Exception(message)
