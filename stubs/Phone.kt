/*
 * Stand-in for the phone and its home screen on the Robolectric host, shared by the start command
 * and the tests: places widgets the way a launcher does (bind, then the provider's broadcasts),
 * waits for the loads the app starts on its own threads, draws a widget to a bitmap, and opens the
 * app from its launcher icon.
 */
package stubs

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import app.syravel.Bridge
import app.syravel.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object Phone {
    val ctx: Context get() = RuntimeEnvironment.getApplication()
    val widgets: AppWidgetManager get() = AppWidgetManager.getInstance(ctx)

    /** Binds widget [id] to [provider] and delivers ENABLED (when [first]) and UPDATE, as a launcher does. */
    fun place(provider: Class<out AppWidgetProvider>, id: Int, first: Boolean = true) = waitForLoads {
        val cn = ComponentName(ctx, provider)
        shadowOf(widgets).bindAppWidgetId(id, cn)
        // ENABLED goes out only for the provider's first widget.
        if (first) ctx.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(cn))
        ctx.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(cn)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        idle()
    }

    fun view(id: Int): View = shadowOf(widgets).getViewFor(id)

    /** What widget [id] says it shows: city, description and temperature. */
    fun describe(id: Int): String = view(id).findViewById<View>(R.id.root)!!.contentDescription.toString()

    /** Starts the activity the launcher's icon starts. */
    fun openApp(): Activity {
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
    }

    /** The city page of the app's screen. */
    fun page(app: Activity): WebView = app.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    /** The bridge the app hands the city page as `Android`. */
    fun bridge(page: WebView): Bridge = shadowOf(page).getJavascriptInterface("Android") as Bridge

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the step, then waits for the loads it started on the app's own (unnamed) threads. */
    fun waitForLoads(step: () -> Unit) {
        val before = Thread.getAllStackTraces().keys
        step()
        (Thread.getAllStackTraces().keys - before).filter { it.name.startsWith("Thread-") }.forEach { it.join(30_000) }
        idle()
    }

    /** The widget as the home screen shows it, [sidePx] square. */
    fun draw(id: Int, sidePx: Int): Bitmap {
        val v = view(id)
        val spec = View.MeasureSpec.makeMeasureSpec(sidePx, View.MeasureSpec.EXACTLY)
        v.measure(spec, spec)
        v.layout(0, 0, sidePx, sidePx)
        return Bitmap.createBitmap(sidePx, sidePx, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
    }
}
