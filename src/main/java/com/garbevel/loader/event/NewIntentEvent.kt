package com.garbevel.loader.event

import android.content.Intent

/**
 * Notification responsible for sending onNewIntent event from the activity that delivers it
 * into the engine part.
 *
 * @property eventType event type of current notification.
 * @property intent the intent, which was received via onNewIntent method.
 */
class NewIntentEvent(val eventType: EventType, val intent: Intent) : ActivityEvent() {

    /**
     * With a single value, eventType never varies between instances; the class itself identifies
     * the event.
     */
    enum class EventType {
        /**
         * Indicates Event type of NewIntent.
         */
        NEWINTENT
    }
}
