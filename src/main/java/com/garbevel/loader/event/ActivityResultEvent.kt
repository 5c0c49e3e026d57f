package com.garbevel.loader.event

import android.content.Intent

/**
 * Notification responsible for sending onActivityResult event from the activity that delivers it
 * into the engine part.
 *
 * @property intent the intent that was received via onActivityResult method
 * @property requestCode the requestCode argument from onActivityResult method
 * @property resultCode the resultCode argument from onActivityResult method
 */
data class ActivityResultEvent(var intent: Intent?, var requestCode: Int, var resultCode: Int) : ActivityEvent()
