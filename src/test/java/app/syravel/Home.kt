package app.syravel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import stubs.Phone
import stubs.WeatherStub

// Shared test setup: the weather stand-in with no failure set, and a look at what a widget shows.
object Home {
    val ctx: Context get() = Phone.ctx

    fun reset() {
        WeatherStub.install()
        // Clears failure and delay switches so one test's failures do not leak into the next.
        listOf("stub.fail.forecast", "stub.fail.met", "stub.delay.ms").forEach { System.clearProperty(it) }
    }

    /**
     * The same file Prefs uses.
     */
    fun prefs() = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE)

    /** The picture an ImageView of the widget shows. */
    fun picture(widgetId: Int, view: Int): Bitmap =
        (Phone.view(widgetId).findViewById<ImageView>(view)!!.drawable as BitmapDrawable).bitmap

    /**
     * ARGB value of one pixel of the widget's image.
     */
    fun shown(widgetId: Int, view: Int, x: Int = 0, y: Int = 0): Int = picture(widgetId, view).getPixel(x, y)

    /**
     * Decodes the resource directly, to compare with what the widget shows.
     */
    fun pixelOf(drawable: Int, x: Int = 0, y: Int = 0): Int =
        BitmapFactory.decodeResource(ctx.resources, drawable).getPixel(x, y)
}
