/*
 * Helpers that check for and launch installed packages, read the device country, share an image
 * file and read a launch argument. All of them act on the activity that Loader holds.
 */
package com.garbevel.nsengine

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File

class NSShared {

    /**
     * Fetched on every access, so each call uses whatever activity Loader holds at that moment.
     */
    val activity: Activity
        get() = Loader.get().activity

    fun GetBundleID(): String {
        return activity.applicationContext.packageName
    }

    fun CheckIntalled(pkgname: String?): Boolean {
        val pm = activity.packageManager

        var res: PackageInfo? = null
        if (pm != null) {
            try {
                // A missing package throws NameNotFoundException, which leaves res null and makes
                // the result false.
                res = pm.getPackageInfo(pkgname!!, PackageManager.GET_META_DATA)
            } catch (e: PackageManager.NameNotFoundException) {
            }
        }
        return res != null
    }

    fun RunApp(pkgname: String?) {
        val pm = activity.packageManager
        if (pm != null) {
            val intentApp = pm.getLaunchIntentForPackage(pkgname!!)
            if (intentApp != null) {
                intentApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intentApp)
            }
        }
    }

    @SuppressLint("NewApi")
    fun Shared_GetCountry(): String? {
        var strCountryCode: String? = null
        // API 24 and later read the first entry of the locale list; older versions use the
        // configuration's single locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val resources = activity.resources
            val config = resources.configuration
            val locList = config.locales
            val defaultLocale = locList[0]
            strCountryCode = defaultLocale.country
        } else {
            strCountryCode = activity.resources.configuration.locale.country
        }
        // Only a code exactly two characters long is returned; a code of any other length gives
        // null.
        if (strCountryCode != null && strCountryCode.length == 2) return strCountryCode
        return null
    }

    fun ShareImage(appPath: String) {
        val file = File(appPath)
        if (!file.isFile) return

        // The authority is the package name plus ".fileprovider", so a FileProvider with that
        // authority must be declared or getUriForFile throws.
        val uri = FileProvider.getUriForFile(
            activity,
            activity.applicationContext.packageName + ".fileprovider",
            file
        )


        val intent = Intent()
        intent.action = Intent.ACTION_SEND

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.type = "image/jpeg"

        activity.startActivity(Intent.createChooser(intent, "Share images to.."))
    }

    fun Shared_GetCommandLine(): String? {
        val i = activity.intent
        try {
            // An intent without extras throws here and falls through to return null.
            val extras = i.extras!!
            return extras.getString("CMDLINE")
        } catch (e: NullPointerException) {
        }
        return null
    }
}
