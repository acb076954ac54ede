/*
 * Exposes three methods that the city-picker web page can call from JavaScript. A chosen place and
 * language are saved to Prefs, logged and followed by a weather refresh. A load error is logged
 * and shown as a long toast. The page can also read the boolean from Prefs.forceMet.
 */
package app.syravel

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.widget.Toast

// JavaScript-мост для страницы выбора города.
class Bridge(private val ctx: Context) {

    @JavascriptInterface
    fun setPlace(name: String, lat: Double, lon: Double, lang: String, tz: String) {
        Prefs.setPlace(ctx, Place(name, lat, lon, tz), lang)
        DiagLog.add(ctx, "страница", "выбран город $name ($lat, $lon, $tz), язык $lang")
        Updater.refresh(ctx)
    }

    // Страница сообщает об ошибке загрузки погоды —
    // показываем причину на экране, не молча.
    @JavascriptInterface
    fun error(message: String) {
        DiagLog.add(ctx, "страница", "погода не загрузилась: $message")
        // JavaScript interface methods run on a background thread, not the main one, so the toast
        // is posted to the main looper.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(ctx, "Погода не загрузилась: $message", Toast.LENGTH_LONG).show()
        }
    }

    @JavascriptInterface
    fun forceMet(): Boolean = Prefs.forceMet(ctx)
}
