/*
 * The README's start command: plays the phone's part on the Robolectric host against the weather
 * stand-in. It opens MainActivity by its launcher intent, picks the city given as
 * -Dcity="name;lat;lon;timezone;lang" through the bridge MainActivity registered (Robolectric's
 * WebView runs no JavaScript), places one widget of each kind, delivers their update broadcasts,
 * waits for the loads, writes each widget's picture to target/ and prints what it shows.
 * -Dfail=forecast or -Dfail=met makes that service answer HTTP 503.
 */
package stubs

import android.graphics.Bitmap
import app.syravel.DiagLog
import app.syravel.PwAnimWidget
import app.syravel.PwWidget
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun run() {
        WeatherStub.install()
        System.getProperty("fail")?.takeIf { it.isNotEmpty() }?.let { System.setProperty("stub.fail.$it", "503") }
        val ctx = Phone.ctx
        val (name, lat, lon, tz, lang) = System.getProperty("city", "Berlin;52.52;13.405;Europe/Berlin;de").split(";")

        val bridge = Phone.bridge(Phone.page(Phone.openApp()))
        Phone.waitForLoads { bridge.setPlace(name, lat.toDouble(), lon.toDouble(), lang, tz) }

        // 160 dp in pixels: at density 2.0 the picture is 320 px square.
        val side = (160 * ctx.resources.displayMetrics.density).toInt()
        for ((cls, id) in listOf(PwWidget::class.java to 1, PwAnimWidget::class.java to 2)) {
            Phone.place(cls, id)
            val png = File(System.getProperty("out.dir", "target"), "widget-${cls.simpleName}.png")
            png.outputStream().use { Phone.draw(id, side).compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("${cls.simpleName}: ${Phone.describe(id)} -> $png")
        }
        println("--- events.log ---\n" + DiagLog.tail(ctx, 30))
    }
}
