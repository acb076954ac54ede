/*
 * Drives both widget providers under Robolectric with native graphics, so rendered bitmaps can be
 * compared pixel by pixel with decoded drawables. scene pins weather, time of day and season
 * through the ov* preferences. send posts a broadcast to a provider and waits for the loads it
 * starts. The alarm helpers read the tick from the shadow AlarmManager. Checks look at the widget
 * view, the Display model and the event log.
 */
package app.syravel

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.view.View
import app.syravel.Home.ctx
import app.syravel.Home.pixelOf
import app.syravel.Home.prefs
import app.syravel.Home.shown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import kotlin.math.roundToInt
import stubs.Phone
import stubs.Phone.describe

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetTest {
    private val berlin = Place("Berlin", 52.52, 13.405, "Europe/Berlin")

    @Before
    fun setUp() = Home.reset()

    /**
     * putString with null removes ovWeather, so the loaded weather still decides while time and
     * season stay pinned. This is how Berlin's light rain ends up as bg_rain_night_winter.
     */
    private fun scene(weather: String?, tod: String, season: String) =
        prefs().edit().putString("ovWeather", weather).putString("ovTod", tod).putString("ovSeason", season).commit()

    private fun visible(widgetId: Int, view: Int) =
        Phone.view(widgetId).findViewById<View>(view)!!.visibility == View.VISIBLE

    /**
     * Sends an explicit intent to the provider class. Idling inside waitForLoads runs the receiver
     * before the wait for background loads ends.
     */
    private fun send(action: String, provider: Class<*> = PwWidget::class.java) = Phone.waitForLoads {
        ctx.sendBroadcast(Intent(ctx, provider).setAction(action))
        Phone.idle()
    }

    private fun alarms() = shadowOf(ctx.getSystemService(AlarmManager::class.java))

    private fun nextAlarm() = alarms().peekNextScheduledAlarm()

    private fun log() = DiagLog.tail(ctx)

    // Job 1: the plain widget loads the weather and shows it over the matching background.
    @Test
    fun plainWidgetShowsWeatherOverItsBackground() {
        // Language "de" drives the description, the age label and the high and low prefixes.
        Prefs.setPlace(ctx, berlin, "de")
        scene(null, "night", "winter")
        Phone.place(PwWidget::class.java, 1)

        assertEquals("Berlin, Leichter Regen, 6°", describe(1))
        assertEquals(pixelOf(R.drawable.bg_rain_night_winter), shown(1, R.id.bg))
        val d = Display.build(ctx)
        assertEquals(listOf("5 Min", "Max. 8°", "Min. 3°"), listOf(d.age, d.high, d.low))
        val text = Home.picture(1, R.id.text)
        // Requires at least one non-transparent pixel on the row at one eighth of the height,
        // showing that text was drawn near the top.
        assertTrue((0 until text.width).any { Color.alpha(text.getPixel(it, text.height / 8)) > 0 })
    }

    @Test
    fun withoutDataTheWidgetShowsTheCityTheErrorAndADash() {
        System.setProperty("stub.fail.forecast", "503")
        System.setProperty("stub.fail.met", "503")
        // No place was saved, so the Moscow default appears with the error text and a dash. The
        // background falls back to clear day summer.
        Phone.place(PwWidget::class.java, 1)

        assertEquals("Москва, Ошибка http 503, –°", describe(1))
        assertEquals(pixelOf(R.drawable.bg_clear_day_summer), shown(1, R.id.bg))
    }

    // Job 2: the animated widget places its sprite layers on the scene.
    @Test
    fun animatedWidgetShowsTheSpriteLayers() {
        scene("clear", "day", "summer")
        Phone.place(PwAnimWidget::class.java, 2)

        // The animated widget uses the bgc_ backgrounds, not bg_.
        assertEquals(pixelOf(R.drawable.bgc_clear_day_summer), shown(2, R.id.bg))
        listOf(R.id.blades, R.id.beam, R.id.fisher, R.id.lamb, R.id.gstrip, R.id.gnear).forEach { assertTrue(visible(2, it)) }
        assertFalse(visible(2, R.id.moon))
        assertEquals(pixelOf(R.drawable.sp_lamb_day_000, 16, 16), shown(2, R.id.lb0, 16, 16))
        val density = ctx.resources.displayMetrics.density
        // 140 of 480 scene units over 160 dp gives 46.67 dp, which at density 1.0 rounds to 47 px.
        assertEquals((140 * 160 * density / 480).roundToInt(), Phone.view(2).findViewById<View>(R.id.blades)!!.layoutParams.width)
    }

    @Test
    fun atNightTheMoonShowsItsPhaseAndTheDaytimeLayersHide() {
        scene("cloudy", "night", "winter")
        Phone.place(PwAnimWidget::class.java, 2)

        assertTrue(visible(2, R.id.moon))
        // The moon sprite follows the current phase for the northern hemisphere and is drawn at
        // alpha 0.4.
        val phase = Weather.moonPhase(System.currentTimeMillis(), false)
        val sprite = ctx.resources.getIdentifier("sp_moon_$phase", "drawable", ctx.packageName)
        assertEquals(pixelOf(sprite, 16, 16), shown(2, R.id.moon, 16, 16))
        assertEquals(0.4f, Phone.view(2).findViewById<View>(R.id.moon)!!.alpha)
        assertTrue(visible(2, R.id.blades))
        listOf(R.id.beam, R.id.fisher, R.id.lamb, R.id.gstrip, R.id.gnear).forEach { assertFalse(visible(2, it)) }

        scene("fog", "day", "summer")
        // render redraws without loading. Fog by day hides the moon and the daytime layers and
        // dims the blades to 0.4. gnear is not checked in this step.
        Updater.render(ctx)
        listOf(R.id.moon, R.id.beam, R.id.fisher, R.id.lamb, R.id.gstrip).forEach { assertFalse(visible(2, it)) }
        assertEquals(0.4f, Phone.view(2).findViewById<View>(R.id.blades)!!.alpha)
    }

    @Test
    fun belowAndroid12OnlyTheBackgroundShows() {
        val sdk = Build.VERSION.SDK_INT
        // Forces API level 30 (R). The finally block restores the real value so later tests are
        // unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        scene("clear", "night", "summer")
        try { Phone.place(PwAnimWidget::class.java, 2) }
        finally { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk) }

        assertEquals(pixelOf(R.drawable.bgc_clear_night_summer), shown(2, R.id.bg))
        listOf(R.id.blades, R.id.beam, R.id.fisher, R.id.lamb, R.id.gstrip, R.id.gnear, R.id.moon).forEach { assertFalse(visible(2, it)) }
    }

    // Job 3: a tap on the timestamp refreshes; "…" shows until the load ends.
    @Test
    fun tapOnTheTimestampRefreshesNow() {
        Phone.place(PwWidget::class.java, 1)
        // The 1.5-second delay keeps the load running, so the refreshing flag can be seen true
        // inside waitForLoads.
        System.setProperty("stub.delay.ms", "1500")
        Phone.waitForLoads {
            Phone.view(1).findViewById<View>(R.id.updated)!!.performClick()
            Phone.idle()
            assertTrue(Display.build(ctx).refreshing)
        }
        assertFalse(Display.build(ctx).refreshing)
        assertTrue(log().contains("обновление по нажатию"))
    }

    // Job 4: a tap elsewhere opens the app's screen.
    @Test
    fun tapElsewhereOpensTheApp() {
        Phone.place(PwWidget::class.java, 1)
        Phone.view(1).performClick()
        // A tap outside the timestamp must start MainActivity through the application context.
        val started = shadowOf(Phone.ctx as android.app.Application).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
    }

    // Job 5: the first widget loads at once; the alarm's tick redraws fresh data and sets the next alarm.
    @Test
    fun firstWidgetLoadsAndTheTickKeepsGoing() {
        send(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
        assertNotNull(Prefs.cache(ctx, Prefs.place(ctx)))
        val alarm = nextAlarm()!!
        // Five minutes later the cache is still fresh, so the fired alarm only redraws, as the log
        // line shows, and schedules a later alarm.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        Phone.waitForLoads { alarms().fireAlarm(alarm); Phone.idle() }
        assertTrue(log().contains("только перерисовка"))
        assertTrue(nextAlarm()!!.triggerAtTime > alarm.triggerAtTime)
    }

    @Test
    fun theTickReloadsOnlyStaleData() {
        Phone.place(PwWidget::class.java, 1)
        // A load is counted by its "[weather] ок" log line. Fresh data gives no load, a recorded
        // error forces one, and data 15 minutes old forces another.
        val loads = { log().split("\n").count { it.contains("[weather] ок") } }
        val before = loads()
        send(Updater.ACTION_TICK)
        assertEquals(before, loads())

        Prefs.setError(ctx, "timeout")
        send(Updater.ACTION_TICK)
        assertEquals(before + 1, loads())

        prefs().edit().putLong("cacheTime", System.currentTimeMillis() - 15 * 60_000).commit()
        send(Updater.ACTION_TICK)
        assertEquals(before + 2, loads())
    }

    @Test
    fun theAlarmIsCancelledOnlyWhenNoWidgetOfEitherKindIsLeft() {
        send(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
        // With no widgets left, DISABLED cancels the alarm. After an animated widget is placed,
        // disabling the plain provider keeps it, because both kinds share one tick.
        send(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
        assertNull(nextAlarm())

        Phone.place(PwAnimWidget::class.java, 2)
        send(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
        assertNotNull(nextAlarm())
    }

    // Job 6: a resize redraws at the new size; an app update redraws and reloads.
    @Test
    fun resizeAndAppUpdateRedraw() {
        System.setProperty("stub.fail.forecast", "503")
        System.setProperty("stub.fail.met", "503")
        Phone.place(PwWidget::class.java, 1)
        // The options give a minimum width of 300 dp, and the text bitmap must be 300 × density px
        // wide.
        Phone.widgets.updateAppWidgetOptions(1, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 200)
        })
        ctx.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setClass(ctx, PwWidget::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, Phone.widgets.getAppWidgetOptions(1)))
        Phone.idle()
        val text = Home.picture(1, R.id.text)
        val density = ctx.resources.displayMetrics.density
        assertEquals((300 * density).toInt(), text.width)

        System.clearProperty("stub.fail.forecast")
        // Only forecast is re-enabled, so the package-replaced reload gets Moscow's weather from
        // Open-Meteo.
        send("android.intent.action.MY_PACKAGE_REPLACED")
        assertEquals("Москва, Пасмурно, −4°", describe(1))
    }

    // TextLayer keeps a long city name left of the free right-hand column.
    @Test
    fun aLongCityNameIsFittedIntoItsColumn() {
        for (city in listOf("Санкт-Петербург Ленинградская область Россия", "Llanfairpwllgwyngyllgogerychwyrndrobwll")) {
            val bmp = TextLayer.render(ctx, Display(city, "—", "–", "", "bg_clear_day_summer"), 200, 200)
            val s = bmp.width.toFloat()
            // For a 200 px bitmap the limit is 200 − 13 − 60 = 127. Some pixel left of it in rows
            // 0 to 59 must be drawn, and columns 133 to 155 in those rows must stay fully
            // transparent.
            val limit = (s - 0.065f * s - 0.30f * s).toInt()
            val rows = 0 until (s * 0.3f).toInt()
            assertTrue(rows.any { y -> (0 until limit).any { Color.alpha(bmp.getPixel(it, y)) > 0 } })
            for (x in limit + (0.03f * s).toInt() until (s * 0.78f).toInt()) for (y in rows) assertEquals(0, Color.alpha(bmp.getPixel(x, y)))
        }
    }
}
