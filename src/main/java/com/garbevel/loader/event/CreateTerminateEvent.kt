package com.garbevel.loader.event

/**
 * Instances of this class are responsible for sending application create or terminate
 * notifications into engine part.
 *
 * @property eventType type of held notification. Indicates if creation or termination of
 * an application may occur.
 */
class CreateTerminateEvent(val eventType: EventType) : ApplicationEvent() {

    /**
     * LOWMEMORY arrives through the same class as creation and termination, so receivers must
     * handle all three values.
     */
    enum class EventType {
        /**
         * Indicates that application is created.
         */
        CREATE,

        /**
         * Indicates that application is terminated at the moment.
         */
        TERMINATE,

        /**
         * Indicates that application is low on memory.
         */
        LOWMEMORY
    }
}
