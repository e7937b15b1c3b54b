package com.zalrovik.spendtracker

import android.content.Context

/**
 * Throws ClassCastException if the application object is not a SpendApp.
 */
val Context.spendApp: SpendApp
    get() = applicationContext as SpendApp
