/*
 * Exports to the chosen Uri by delegating to the activity's exportBackup and returning its result.
 */
package com.zalrovik.spendtracker

import android.net.Uri

suspend fun exportToUri(activity: MainActivity, uri: Uri) = activity.exportBackup(uri)
