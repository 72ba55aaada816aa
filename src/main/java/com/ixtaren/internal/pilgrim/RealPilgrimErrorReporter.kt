package com.ixtaren.internal.pilgrim

import com.ixtaren.api.types.events.EventLevel
import com.ixtaren.api.types.events.PilgrimEvent
import com.ixtaren.internal.exceptions.ForcedFailException
import com.ixtaren.internal.network.request.Requests
import com.ixtaren.pilgrim.PilgrimErrorReporter
import com.ixtaren.pilgrim.PilgrimEventManager
import com.ixtaren.pilgrim.PilgrimSdk

/**
 * Sends exceptions to the server as ERROR-level events through a PilgrimEventManager.
 */
class RealPilgrimErrorReporter : PilgrimErrorReporter {
    override fun reportException(ex: Exception) {
        // we do not report ForcedFailExceptions as we just treat them as HTTP errors that already have been logged
        // we also do not report IllegalAccessException as we already logged an error
        if (ex !is ForcedFailException && ex !is IllegalAccessException) {

            // Services and a new event manager are fetched on every report, so this needs
            // CompletePilgrimServices and PilgrimSdk to be set up first.
            val services = CompletePilgrimServices.get()
            val eventManager = PilgrimEventManager(PilgrimSdk.get().context, services, services, Requests.get())
            val pilgrimEvent = PilgrimEvent.Builder()
                .timestamp(System.currentTimeMillis())
                .level(EventLevel.ERROR)
                .message(ex.message).pilgrimExceptions(PilgrimEventManager.extractExceptions(ex))
                .build()
            eventManager.report(pilgrimEvent)
        }
    }
}
