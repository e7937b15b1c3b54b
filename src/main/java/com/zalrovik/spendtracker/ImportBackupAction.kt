/*
 * Hands a backup's Uri to importBackup, suspending until that call returns.
 */
package com.zalrovik.spendtracker

import android.net.Uri

internal suspend fun MainActivity.importBackupAction(uri: Uri) {
    importBackup(uri)
}
