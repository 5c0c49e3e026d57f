/*
 * Callback interfaces, one per kind of loader event; an object that implements several registers
 * once for each, as ActivitySlave does.
 */
package com.garbevel.loader.event

interface CreateTerminateListener {
    fun onCreateTerminateEvent(e: CreateTerminateEvent?)
}

interface SuspendResumeListener {
    fun onSuspendResumeEvent(e: SuspendResumeEvent)
}

interface ActivityResultListener {
    fun onActivityResultEvent(e: ActivityResultEvent)
}

interface RequestPermissionsResultListener {
    fun onRequestPermissionsResultEvent(e: RequestPermissionsResultEvent)
}

interface NewIntentListener {
    fun onNewIntentEvent(e: NewIntentEvent)
}
