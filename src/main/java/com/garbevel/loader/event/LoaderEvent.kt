package com.garbevel.loader.event

/**
 * Base of every notification the loader hands to its listeners.
 */
abstract class LoaderEvent

/**
 * Base of notifications about the application as a whole.
 */
abstract class ApplicationEvent : LoaderEvent()

/**
 * Base of notifications that come from the activity hosting the engine.
 */
abstract class ActivityEvent : LoaderEvent()
