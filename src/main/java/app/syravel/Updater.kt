/*
 * Keeps two home-screen widget kinds up to date from cached weather. A 5-minute alarm calls tick,
 * which re-renders from the cache or, when the cache is empty, stale or marked with an error,
 * calls refresh. refresh fetches and parses on a background thread, stores the raw JSON or an
 * error in Prefs, then renders again. render builds one Display and applies it to every PwWidget
 * and PwAnimWidget instance through views; for the animated kind, layers also places and tints
 * sprite layers. The cache time, error and refreshing flag are shared through Prefs.
 */
package app.syravel

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.BlendMode
import android.graphics.Color
import android.os.Build
import android.os.SystemClock
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import kotlin.concurrent.thread

object Updater {
    const val ACTION_REFRESH = "app.syravel.REFRESH"
    const val ACTION_TICK = "app.syravel.TICK"
    /**
     * 5 × 60 × 1000 = 300000 ms between ticks.
     */
    private const val TICK_MS = 5 * 60 * 1000L
    /**
     * 900000 ms; with no error, data written right after a fetch is reloaded on roughly every
     * third tick.
     */
    private const val STALE_MS = 15 * 60 * 1000L

    /** Будильник, который будит виджет через 5 минут. */
    fun scheduleTick(ctx: Context) {
        val am = ctx.getSystemService(AlarmManager::class.java)
        // Request code 3 plus the TICK action identify this alarm; scheduling again with an equal
        // PendingIntent replaces the previous alarm rather than adding one.
        val pi = PendingIntent.getBroadcast(
            ctx, 3,
            Intent(ctx, PwWidget::class.java).setAction(ACTION_TICK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // ELAPSED_REALTIME is not a wakeup type, so a tick due while the device sleeps is
        // delivered when it next wakes; the AllowWhileIdle variant lets it fire during idle mode.
        am.setAndAllowWhileIdle(
            AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() + TICK_MS,
            pi
        )
    }

    fun cancelTick(ctx: Context) {
        val am = ctx.getSystemService(AlarmManager::class.java)
        // Must match scheduleTick's PendingIntent (same component, action and request code 3),
        // otherwise cancel finds no alarm to remove.
        val pi = PendingIntent.getBroadcast(
            ctx, 3,
            Intent(ctx, PwWidget::class.java).setAction(ACTION_TICK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        am.cancel(pi)
    }

    /** Тик: если данные устарели — грузим, иначе просто перерисовываем. */
    fun tick(ctx: Context, onDone: (() -> Unit)? = null) {
        val app = ctx.applicationContext
        // Wall-clock milliseconds since the cache was written; if it was written 16 minutes ago,
        // age is 960000 ≥ STALE_MS, so the data counts as stale.
        val age = System.currentTimeMillis() - Prefs.cacheTime(app)
        // A stored error forces a reload even for fresh data, so a failed fetch is retried on the
        // very next tick.
        val stale = Prefs.error(app) != null || age >= STALE_MS || Prefs.cacheTime(app) == 0L
        DiagLog.add(app, "тик",
            "возраст данных ${age / 60000} мин, " +
                if (stale) "загружаю" else "только перерисовка")
        // Re-arming happens before any work so the tick chain continues whatever refresh does;
        // refresh arms the same PendingIntent again, replacing this alarm.
        scheduleTick(app)
        // onDone runs on the caller's thread in the render-only branch but on the background
        // thread when refresh is used.
        if (stale) refresh(app, onDone = onDone) else {
            render(app)
            onDone?.invoke()
        }
    }

    fun refresh(ctx: Context, manual: Boolean = false, onDone: (() -> Unit)? = null) {
        val app = ctx.applicationContext
        // The flag is set before the first render so that render can reflect it; only the finally
        // block below clears it.
        if (manual) Prefs.setRefreshing(app, true)
        render(app)
        // Перезапустить тик на ближайшие 5 минут.
        scheduleTick(app)
        // The network call runs off the calling thread, so refresh returns at once and its results
        // arrive through the second render.
        thread {
            try {
                val place = Prefs.place(app)
                val t0 = System.currentTimeMillis()
                val res = Weather.fetch(app, place)
                // Parsing only validates the response and feeds the log; the raw JSON string is
                // what gets cached.
                val snap = res.json?.let { Weather.parse(it) }
                if (res.json != null && snap != null) {
                    Prefs.setCache(app, place, res.json)
                    Prefs.setError(app, null)
                    DiagLog.add(app, "weather", "ок (${Prefs.source(app)}): ${place.name}, " +
                        "${snap.temp} градусов, код ${snap.code}, ${System.currentTimeMillis() - t0} мс")
                } else {
                    // A response that arrives but fails to parse is stored as error "parse"; the
                    // stored error makes the next tick treat the data as stale.
                    Prefs.setError(app, res.error ?: "parse")
                    DiagLog.add(app, "weather", "ОШИБКА ${res.error ?: "разбор ответа"}: ${place.name}, " +
                        "${System.currentTimeMillis() - t0} мс, повтор через 5 минут")
                }
            } finally {
                // Runs after success, failure or an exception, so the refreshing flag is cleared
                // and the widget redrawn in every case.
                Prefs.setRefreshing(app, false)
                render(app)
                onDone?.invoke()
            }
        }
    }

    /** Перерисовать оба вида виджета по актуальным данным и настройкам. */
    fun render(ctx: Context) {
        val mgr = AppWidgetManager.getInstance(ctx)
        // Built once per render and shared by every widget instance of both kinds.
        val display = Display.build(ctx)

        mgr.getAppWidgetIds(ComponentName(ctx, PwWidget::class.java)).forEach { id ->
            mgr.updateAppWidget(id, views(ctx, mgr, id, R.layout.widget_b2, display, animated = false))
        }
        mgr.getAppWidgetIds(ComponentName(ctx, PwAnimWidget::class.java)).forEach { id ->
            mgr.updateAppWidget(id, views(ctx, mgr, id, R.layout.widget_anim, display, animated = true))
        }
    }

    private fun views(ctx: Context, mgr: AppWidgetManager, id: Int, layout: Int, display: Display, animated: Boolean): RemoteViews {
        val rv = RemoteViews(ctx.packageName, layout)
        val opts = mgr.getAppWidgetOptions(id)
        // Width comes from the minimum-width option and height from the maximum-height option, in
        // dp; a missing value (0) or anything ≤ 40 falls back to 160.
        val w = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0).takeIf { it > 40 } ?: 160
        val h = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0).takeIf { it > 40 } ?: 160

        if (!animated) {
            // B2: готовый фон — просто ставим.
            val bgId = ctx.resources.getIdentifier(display.bgName, "drawable", ctx.packageName)
            rv.setImageViewResource(R.id.bg, if (bgId != 0) bgId else R.drawable.bg_clear_day_summer)
        } else {
            layers(ctx, rv, display, w, h)
        }

        // The last argument is true exactly when layers shows the separate moon view (animated,
        // Android 12+, moon visible).
        rv.setImageViewBitmap(R.id.text, TextLayer.render(ctx, display, w, h, animated && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && display.moonVisible))

        rv.setContentDescription(R.id.root, "${display.city}, ${display.desc}, ${display.temp}°")

        // Тап: открывает приложение.
        val openApp = PendingIntent.getActivity(
            ctx, 0, Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        rv.setOnClickPendingIntent(R.id.root, openApp)

        // Тап по таймстемпу обновляет данные без открытия приложения.
        val refresh = Intent(ctx, PwWidget::class.java).setAction(ACTION_REFRESH)
        // Its request code (1) and action differ from the tick alarm's, so the two broadcasts stay
        // separate PendingIntents; both kinds of widget send it to PwWidget.
        val refreshPi = PendingIntent.getBroadcast(
            ctx, 1, refresh,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        rv.setOnClickPendingIntent(R.id.updated, refreshPi)
        return rv
    }

    /** Слои анимированного виджета: на Android 12+ спрайты, ниже — только фон. */
    private fun layers(ctx: Context, rv: RemoteViews, d: Display, w: Int, h: Int) {
        val pkg = ctx.packageName
        val res = ctx.resources

        // Фон без объектов — общий на все версии.
        val bgId = res.getIdentifier("bgc_${d.weather}_${d.tod}_${d.season}", "drawable", pkg)
        rv.setImageViewResource(R.id.bg, if (bgId != 0) bgId else R.drawable.bgc_clear_day_summer)

        // The RemoteViews layout, color-state-list and blend-mode setters used below need API 31,
        // so older versions stop after the background.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // До Android 12 слои скрываем.
            listOf(R.id.blades, R.id.beam, R.id.fisher, R.id.lamb, R.id.gstrip, R.id.gnear, R.id.moon).forEach {
                rv.setViewVisibility(it, View.GONE)
            }
            return
        }

        // Сцена 480 логических px, по центру, в пикселях экрана.
        val density = res.displayMetrics.density
        val wPx = w * density
        val hPx = h * density
        // The larger side sets the scale, so the 480 square covers the widget and overflows the
        // shorter side. For example, 320×160 dp at density 2 is 640×320 px, so scale = 1.333,
        // offsetX = 0 and offsetY = −160, which crops 160 px at the top and at the bottom.
        val scale = maxOf(wPx, hPx) / 480f
        val offsetX = (wPx - 480f * scale) / 2f
        val offsetY = (hPx - 480f * scale) / 2f
        // Maps a rectangle in 480-unit scene coordinates to pixel size and start/top margins.
        fun place(view: Int, rect: Layers.Rect) {
            rv.setViewLayoutWidth(view, rect.w * scale, TypedValue.COMPLEX_UNIT_PX)
            rv.setViewLayoutHeight(view, rect.h * scale, TypedValue.COMPLEX_UNIT_PX)
            rv.setViewLayoutMargin(view, RemoteViews.MARGIN_START, offsetX + rect.x * scale, TypedValue.COMPLEX_UNIT_PX)
            rv.setViewLayoutMargin(view, RemoteViews.MARGIN_TOP, offsetY + rect.y * scale, TypedValue.COMPLEX_UNIT_PX)
        }

        val key = "${d.weather}_${d.tod}"

        // Лопасти.
        val bRect = Layers.blades[d.tod]
        if (bRect != null) {
            place(R.id.blades, bRect)
            rv.setViewVisibility(R.id.blades, View.VISIBLE)
            rv.setFloat(R.id.blades, "setAlpha", if (d.weather == "fog") 0.4f else 1.0f)
            // Тон по погоде и времени суток, MODULATE поверх спрайта.
            val tint = ColorStateList.valueOf(Layers.bladesTint[key] ?: Color.WHITE)
            Layers.bladeIds.forEachIndexed { i, view ->
                val name = String.format("sp_blades_${d.tod}_%02d", i)
                rv.setImageViewResource(view, res.getIdentifier(name, "drawable", pkg))
                rv.setColorStateList(view, "setImageTintList", tint)
                rv.setBlendMode(view, "setImageTintBlendMode", BlendMode.MODULATE)
            }
        }

        // Рыбак и ягнёнок: только при clear/partly/cloudy/wind и не зимой.
        val fisherLambActive = Layers.fisher[d.tod] != null &&
            listOf("clear", "partly", "cloudy", "wind").contains(d.weather) && d.season != "winter"

        val lRect = Layers.lamb[d.tod]
        if (fisherLambActive && lRect != null) {
            place(R.id.lamb, lRect)
            rv.setViewVisibility(R.id.lamb, View.VISIBLE)
            val ltint = ColorStateList.valueOf(Layers.bladesTint[key] ?: Color.WHITE)
            // lambSeq can give several views the same frame number, so each distinct number is
            // looked up once; seq 7 gives suffix _007.
            val lambBitmaps = HashMap<Int, Int>()
            Layers.lambIds.forEachIndexed { i, view ->
                val seq = Layers.lambSeq[i]
                val resId = lambBitmaps.getOrPut(seq) {
                    res.getIdentifier(String.format("sp_lamb_${d.tod}_%03d", seq), "drawable", pkg)
                }
                rv.setImageViewResource(view, resId)
                rv.setColorStateList(view, "setImageTintList", ltint)
                rv.setBlendMode(view, "setImageTintBlendMode", BlendMode.MODULATE)
            }
        } else {
            rv.setViewVisibility(R.id.lamb, View.GONE)
        }

        val fRect = Layers.fisher[d.tod]
        if (fisherLambActive && fRect != null) {
            place(R.id.fisher, fRect)
            rv.setViewVisibility(R.id.fisher, View.VISIBLE)
            val ftint = ColorStateList.valueOf(Layers.bladesTint[key] ?: Color.WHITE)
            Layers.fisherIds.forEachIndexed { i, view ->
                val name = String.format("sp_fisher_${d.tod}_%02d", i)
                rv.setImageViewResource(view, res.getIdentifier(name, "drawable", pkg))
                rv.setColorStateList(view, "setImageTintList", ftint)
                rv.setBlendMode(view, "setImageTintBlendMode", BlendMode.MODULATE)
            }
        } else {
            rv.setViewVisibility(R.id.fisher, View.GONE)
        }

        // Сад (gstrip + gnear): только при clear/partly/cloudy/wind.
        val stripRect = Layers.gstrip[d.tod]
        val nearRect = Layers.gnear[d.tod]
        val gardenOk = stripRect != null && nearRect != null &&
            listOf("clear", "partly", "cloudy", "wind").contains(d.weather)
        // The null checks are repeated so the compiler smart-casts the rectangles inside this
        // branch.
        if (gardenOk && stripRect != null && nearRect != null) {
            val gtint = ColorStateList.valueOf(Layers.bladesTint[key] ?: Color.WHITE)
            place(R.id.gstrip, stripRect)
            rv.setViewVisibility(R.id.gstrip, View.VISIBLE)
            Layers.gstripIds.forEachIndexed { i, view ->
                val name = String.format("sp_gstrip_${d.tod}_%02d", i)
                rv.setImageViewResource(view, res.getIdentifier(name, "drawable", pkg))
                rv.setColorStateList(view, "setImageTintList", gtint)
                rv.setBlendMode(view, "setImageTintBlendMode", BlendMode.MODULATE)
            }
            place(R.id.gnear, nearRect)
            rv.setViewVisibility(R.id.gnear, View.VISIBLE)
            // Exactly 20 frames are set, so gnearIds must hold at least 20 views.
            for (i in 0 until 20) {
                val name = String.format("sp_gnear_${d.tod}_%02d", i)
                rv.setImageViewResource(Layers.gnearIds[i], res.getIdentifier(name, "drawable", pkg))
                rv.setColorStateList(Layers.gnearIds[i], "setImageTintList", gtint)
                rv.setBlendMode(Layers.gnearIds[i], "setImageTintBlendMode", BlendMode.MODULATE)
            }
        } else {
            rv.setViewVisibility(R.id.gstrip, View.GONE)
            rv.setViewVisibility(R.id.gnear, View.GONE)
        }

        // Луна: в правом верхнем углу.
        if (d.moonVisible) {
            val minSide = minOf(wPx, hPx)
            // The moon is sized from the shorter side, not the scene scale: base = 0.442 ×
            // minSide, centred at 0.16 × minSide from the right edge and 0.23 × minSide from the
            // top. For 640×320 px: base 141.44, start margin 518.08, top margin 2.88.
            val base = 0.17f * minSide * 2.6f
            rv.setImageViewResource(R.id.moon, res.getIdentifier("sp_moon_${d.moon}", "drawable", pkg))
            rv.setViewLayoutWidth(R.id.moon, base, TypedValue.COMPLEX_UNIT_PX)
            rv.setViewLayoutHeight(R.id.moon, base, TypedValue.COMPLEX_UNIT_PX)
            rv.setViewLayoutMargin(R.id.moon, RemoteViews.MARGIN_START, wPx - 0.16f * minSide - base / 2f, TypedValue.COMPLEX_UNIT_PX)
            rv.setViewLayoutMargin(R.id.moon, RemoteViews.MARGIN_TOP, minSide * 0.23f - base / 2f, TypedValue.COMPLEX_UNIT_PX)
            rv.setFloat(R.id.moon, "setAlpha", if (d.weather == "cloudy") 0.4f else 1.0f)
            rv.setViewVisibility(R.id.moon, View.VISIBLE)
        } else {
            rv.setViewVisibility(R.id.moon, View.GONE)
        }

        // Лучи: прозрачность по коэффициенту погоды и времени суток; слабее 0.05 — скрыты.
        val beamFactor = Layers.beamFactor[key] ?: 0f
        val bmRect = Layers.beam[d.tod]
        if (bmRect != null && beamFactor >= 0.05f) {
            place(R.id.beam, bmRect)
            rv.setViewVisibility(R.id.beam, View.VISIBLE)
            rv.setFloat(R.id.beam, "setAlpha", beamFactor.coerceAtMost(1f))
            Layers.beamIds.forEachIndexed { i, view ->
                val name = String.format("sp_beam_${d.tod}_%02d", i)
                rv.setImageViewResource(view, res.getIdentifier(name, "drawable", pkg))
            }
        } else {
            rv.setViewVisibility(R.id.beam, View.GONE)
        }
    }
}
