/*
 * Keeps the app settings in a private SharedPreferences file and exposes them as a StateFlow that
 * starts null and is filled on the first read. Reads go through values or current, which load from
 * disk only while the flow is still null. update applies the caller's transformation to the
 * current values, writes all four fields and publishes the result. Every publish also copies the
 * hide-amounts flag into AmountMask, so that global value follows the flow.
 */
package com.zalrovik.spendtracker.data

import android.content.Context
import com.zalrovik.spendtracker.ui.AmountMask
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Small observable settings store (SharedPreferences-backed). The hide-amounts
 * value is mirrored into [AmountMask].
 */
object AppSettings {

    enum class ThemeMode { SYSTEM, LIGHT, DARK }

    data class Values(
        val appLock: Boolean = false,
        val hideAmounts: Boolean = false,
        val unusualAlerts: Boolean = true,
        val theme: ThemeMode = ThemeMode.SYSTEM,
    )

    private const val PREFS = "settings"
    private val _values = MutableStateFlow<Values?>(null)

    fun values(context: Context): StateFlow<Values?> {
        if (_values.value == null) publish(load(context))
        return _values
    }

    fun current(context: Context): Values = values(context).value ?: Values()

    fun update(context: Context, change: (Values) -> Values) {
        // Calling current first triggers the lazy load, so change always receives real values
        // instead of null.
        val next = change(current(context))
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("app_lock", next.appLock)
            .putBoolean("hide_amounts", next.hideAmounts)
            .putBoolean("unusual_alerts", next.unusualAlerts)
            .putString("theme", next.theme.name)
            .apply()
        // apply writes to disk asynchronously, so observers of the flow see the new values before
        // the write has finished.
        publish(next)
    }

    private fun publish(v: Values) {
        _values.value = v
        AmountMask.hidden = v.hideAmounts
    }

    private fun load(context: Context): Values {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The theme is stored by its enum name. A missing key becomes "", and valueOf throws on
        // that or on any unknown name, so runCatching falls back to SYSTEM.
        return Values(
            appLock = p.getBoolean("app_lock", false),
            hideAmounts = p.getBoolean("hide_amounts", false),
            unusualAlerts = p.getBoolean("unusual_alerts", true),
            theme = runCatching { ThemeMode.valueOf(p.getString("theme", null) ?: "") }
                .getOrDefault(ThemeMode.SYSTEM),
        )
    }
}
