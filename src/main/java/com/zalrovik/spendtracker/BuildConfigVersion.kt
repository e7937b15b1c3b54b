package com.zalrovik.spendtracker

import android.content.Context

/** The app's version name, as the manifest gives it. */
object BuildConfigVersion {
    fun name(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
}
