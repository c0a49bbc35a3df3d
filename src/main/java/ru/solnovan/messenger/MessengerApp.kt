/*
 * Builds the one CrmApi when the process starts; api is unset before onCreate.
 */
package ru.solnovan.messenger

import android.app.Application

class MessengerApp : Application() {
    lateinit var api: CrmApi

    override fun onCreate() {
        super.onCreate()
        api = CrmApi(this)
        CallService.createChannels(this)
    }
}
