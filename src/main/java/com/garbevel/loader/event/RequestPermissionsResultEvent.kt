package com.garbevel.loader.event

/**
 * Notification responsible for sending onRequestPermissionsResult event from the activity that delivers it
 * into the engine part.
 *
 * @property requestCode is the int code that was received via onRequestPermissionsResult method.
 * @property permissions is the String array of permissions received via onRequestPermissionsResult method.
 * @property grantResults is the IntArray that holds the grant result for the permission at the same position
 * of [permissions].
 */
class RequestPermissionsResultEvent(var requestCode: Int, var permissions: Array<String>, var grantResults: IntArray) : ActivityEvent()
