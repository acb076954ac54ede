package app.syravel

import android.content.Intent
import app.syravel.Home.ctx
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.Phone
import stubs.Phone.describe

@RunWith(RobolectricTestRunner::class)
class AppScreenTest {
    @Before
    fun setUp() = Home.reset()

    private val activity by lazy { Phone.openApp() }
    private val web by lazy { Phone.page(activity) }
    private val bridge by lazy { Phone.bridge(web) }

    // Job 8: the screen shows the city page; a pick saves the city and redraws the widgets in it.
    @Test
    fun pickingACityOnThePageSavesItAndRefreshesTheWidgets() {
        Phone.place(PwWidget::class.java, 1)
        assertEquals("file:///android_asset/index.html", shadowOf(web).lastLoadedUrl)
        // The bundled page itself must call the bridge.
        assertTrue(ctx.assets.open("index.html").reader().readText().contains("Android.setPlace("))

        // The pick starts a load. Waiting for it lets describe see the new weather.
        Phone.waitForLoads { bridge.setPlace("Berlin", 52.52, 13.405, "en", "Europe/Berlin") }
        assertEquals(Place("Berlin", 52.52, 13.405, "Europe/Berlin"), Prefs.place(ctx))
        // The text is English because the pick passed lang "en".
        assertEquals("Berlin, Light rain, 6°", describe(1))
    }

    // Job 9: a page error is logged and shown as a Toast.
    @Test
    fun aPageErrorIsLoggedAndShown() {
        bridge.error("http 503")
        Phone.idle()
        // The Toast is capitalized, while the log entry checked below is lowercase.
        assertEquals("Погода не загрузилась: http 503", ShadowToast.getTextOfLatestToast())
        assertTrue(DiagLog.tail(ctx).contains("погода не загрузилась: http 503"))
    }

    // Job 10: the page reads the "only MET" setting.
    @Test
    fun thePageReadsTheOnlyMetSetting() {
        assertFalse(bridge.forceMet())
        Home.prefs().edit().putBoolean("forceMet", true).commit()
        assertTrue(bridge.forceMet())
    }

    // Job 11: the report is built off the main thread with the WebView's own result, then sent.
    @Test
    fun diagnosticsReportIsBuiltAndHandedToTheUser() {
        Phone.place(PwWidget::class.java, 1)
        shadowOf(activity).clickMenuItem(1)
        // The evaluated script is the activity's check against the forecast endpoint.
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("https://api.open-meteo.com/v1/forecast"))
        Phone.waitForLoads {
            // The callback value arrives JSON-quoted. No chooser may start while the report is
            // still being built.
            shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("\"HTTP 200, 120 байт, 45 мс\"")
            assertNull(shadowOf(activity).nextStartedActivity)
        }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val report = send.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(report.contains("HTTP 200, 120 байт, 45 мс"))
        assertTrue(report.contains("Запрос: ок"))
        assertTrue(report.contains("Обычный: 1 шт."))
        // The report closes with the latest event log line.
        assertTrue(report.trimEnd().endsWith(DiagLog.tail(ctx).lines().last()))
    }

    // Job 12: the event log keeps the last half once it passes its limit.
    @Test
    fun theEventLogIsTrimmedToItsLastHalf() {
        val filler = "x".repeat(1000)
        // 125 entries of over 1000 bytes each pass the limit. The trimmed file must fall within 60
        // 000–70 000 bytes, still end with entry 124, and no longer contain entry 0.
        repeat(125) { DiagLog.add(ctx, "t", "$it $filler") }
        val length = File(ctx.filesDir, "events.log").length()
        assertTrue(length in 60_000..70_000)
        assertTrue(DiagLog.tail(ctx).endsWith("124 $filler"))
        assertFalse(DiagLog.tail(ctx, 1000).contains("] 0 x"))
    }
}
