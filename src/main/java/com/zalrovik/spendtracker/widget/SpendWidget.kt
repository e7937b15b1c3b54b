/*
 * Drives the home-screen spend widget: when the system asks for an update, the work moves onto the
 * app's coroutine scope and `refresh` repaints every placed instance. `refresh` reads today's
 * spend from the repository, the daily limit and the privacy settings. It turns them into display
 * values through `WidgetContent.of`. `build` then binds those values, a ring bitmap drawn by
 * `ring` and a launch intent into one `RemoteViews`. `refresh` lives in the companion, so it can
 * be called without a provider instance.
 */
package com.zalrovik.spendtracker.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.widget.RemoteViews
import com.zalrovik.spendtracker.MainActivity
import com.zalrovik.spendtracker.R
import com.zalrovik.spendtracker.data.AppSettings
import com.zalrovik.spendtracker.data.DailyLimit
import com.zalrovik.spendtracker.spendApp
import kotlinx.coroutines.launch

/** Home-screen widget: today's spend as a ring + headline. Tapping opens the app. */
class SpendWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        // onUpdate isn't suspend — do the recompute off the caller's thread via the app scope.
        val pending = goAsync()
        context.spendApp.appScope.launch {
            try {
                refresh(context)
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        /** Recompute today's numbers and repaint every placed widget. */
        suspend fun refresh(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            // Looks up every instance of this provider instead of using the ids passed to
            // `onUpdate`, so each refresh repaints all placed widgets.
            val ids = manager.getAppWidgetIds(ComponentName(context, SpendWidget::class.java))
            // With no widget placed there is nothing to paint, so it returns before touching the
            // repository.
            if (ids.isEmpty()) return

            val repository = context.spendApp.repository
            val spent = repository.spentSince(DailyLimit.startOfToday())
            val limit = DailyLimit.limit(context).value
            val settings = AppSettings.current(context)
            val content = WidgetContent.of(
                spentPaise = spent,
                limitPaise = limit,
                appLock = settings.appLock,
                hideAmounts = settings.hideAmounts,
            )
            // A single `RemoteViews` is applied to all ids, so every instance shows identical
            // content.
            manager.updateAppWidget(ids, build(context, content))
        }

        /** Bind fresh RemoteViews for the content. */
        private fun build(context: Context, content: WidgetContent): RemoteViews {
            // The exhaustive `when` means adding a `Level` requires choosing a ring color here.
            val color = when (content.level) {
                DailyLimit.Level.OK -> MINT
                DailyLimit.Level.NEAR -> AMBER
                DailyLimit.Level.OVER -> CORAL
            }
            // Request code 0 and an identical intent give an equivalent `PendingIntent` on every
            // build. `FLAG_IMMUTABLE` stops the launcher from changing the intent.
            val open = PendingIntent.getActivity(
                context,
                0,
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE,
            )
            return RemoteViews(context.packageName, R.layout.widget_spend).apply {
                setImageViewBitmap(R.id.widget_ring, ring(context, content.fraction, color))
                setTextViewText(R.id.widget_amount, content.amount)
                setTextViewText(R.id.widget_detail, content.detail)
                setOnClickPendingIntent(android.R.id.background, open)
            }
        }

        /** Draws the glanceable ring + ₹ into a bitmap. */
        private fun ring(context: Context, fraction: Float, color: Int): Bitmap {
            val density = context.resources.displayMetrics.density
            // 56 dp converted to pixels; at density 2.75 this gives 154 px.
            val size = (56 * density).toInt()
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val stroke = size * 0.11f
            // The stroke is centred on the box edge, so insetting by half the stroke plus 1 px
            // keeps it inside the bitmap. At 154 px: stroke 16.94 and inset 9.47.
            val inset = stroke / 2 + 1
            val box = RectF(inset, inset, size - inset, size - inset)

            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = stroke
                strokeCap = Paint.Cap.ROUND
            }
            paint.color = Color.argb(56, 255, 255, 255) // faint track
            canvas.drawArc(box, 0f, 360f, false, paint)
            // The progress arc starts at -90°, which is 12 o'clock, and sweeps clockwise; a
            // fraction of 0.5 sweeps 180°. It is drawn only for a positive fraction.
            if (fraction > 0f) {
                paint.color = color
                canvas.drawArc(box, -90f, 360f * fraction, false, paint)
            }

            val glyph = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.color = Color.WHITE
                textSize = size * 0.38f
                typeface = Typeface.DEFAULT_BOLD
                textAlign = Paint.Align.CENTER
            }
            // `ascent` is negative, so subtracting half of `descent + ascent` shifts the baseline
            // to centre the glyph vertically.
            val y = size / 2f - (glyph.descent() + glyph.ascent()) / 2f
            canvas.drawText("\u20B9", size / 2f, y, glyph)
            return bitmap
        }

        // Ring colors.
        private const val MINT = 0xFF9BF2CF.toInt()
        /**
         * These ARGB literals exceed `Int.MAX_VALUE` and so are `Long`; `toInt` keeps the same 32
         * bits as a color int.
         */
        private const val AMBER = 0xFFFFC86B.toInt()
        private const val CORAL = 0xFFFF8A80.toInt()
    }
}
