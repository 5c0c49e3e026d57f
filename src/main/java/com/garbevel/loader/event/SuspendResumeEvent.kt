package com.garbevel.loader.event

import android.os.Bundle

/**
 * Instances of this class are responsible for sending suspend or resume event from the activity
 * that delivers it into the engine part.
 *
 * @property eventType type of occurred event.
 * @property bundle an extra data used by this event.
 */
class SuspendResumeEvent(val eventType: EventType, val bundle: Bundle? = null) : ActivityEvent() {

    /**
     * Declaration order does not follow lifecycle order, since CREATE comes last, so ordinal
     * comparisons cannot be used to sequence these events.
     */
    enum class EventType {
        /**
         * A type of event indicating from restart.
         */
        RESTART,

        /**
         * A type of event indicating from start.
         */
        START,

        /**
         * A type of event indicating from resume.
         */
        RESUME,

        /**
         * A type of event indicating from pause.
         */
        PAUSE,

        /**
         * A type of event indicating from stop.
         */
        STOP,

        /**
         * A type of event indicating from destroy.
         */
        DESTROY,

        /**
         * A type of event indicating from create.
         */
        CREATE
    }
}
