/*
 * Shows the city-picker page in a full-screen WebView with a Bridge exposed to it as "Android". A
 * menu item runs a network check inside that WebView, builds a report on a worker thread and hands
 * it to a share chooser.
 */
package app.syravel

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.webkit.WebView
import kotlin.concurrent.thread

// Экран приложения: страница выбора города в WebView и диагностика в меню.
class MainActivity : Activity() {
    private lateinit var web: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // JavaScript and the interface are set up before loadUrl, so the page's scripts can call
        // Android.setPlace from the first load.
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.setBackgroundColor(getColor(R.color.site_bg))
        web.addJavascriptInterface(Bridge(this), "Android")
        setContentView(web)
        web.loadUrl("file:///android_asset/index.html")
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, DIAGNOSTICS, 0, "Диагностика")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != DIAGNOSTICS) return super.onOptionsItemSelected(item)
        DiagLog.add(this, "диагностика", "собираю отчёт")
        // Тот же запрос, что делает страница, — из самого WebView.
        web.evaluateJavascript(WEB_CHECK) { webResult ->
            thread {
                // The evaluateJavascript callback runs on the main thread, and webResult arrives
                // JSON-encoded, quotes included. Building the report moves to a new thread and
                // only the chooser returns to the UI thread, so the test sees no started activity
                // until the worker ends.
                val report = Diagnostics.build(this, webResult)
                runOnUiThread {
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, "SyraVel: диагностика")
                        .putExtra(Intent.EXTRA_TEXT, report)
                    startActivity(Intent.createChooser(send, "Отправить отчёт"))
                }
            }
        }
        return true
    }

    private companion object {
        const val DIAGNOSTICS = 1
        /**
         * The synchronous XHR (open's third argument is false) lets the function return status,
         * byte count and elapsed milliseconds directly, or an error text with the time. The
         * coordinates are the same as the default place in Prefs.
         */
        val WEB_CHECK = """
            (function () {
              var t = Date.now(), x = new XMLHttpRequest();
              try {
                x.open('GET', 'https://api.open-meteo.com/v1/forecast?latitude=55.7558&longitude=37.6173&current=temperature_2m,weather_code', false);
                x.send();
                return 'HTTP ' + x.status + ', ' + x.responseText.length + ' байт, ' + (Date.now() - t) + ' мс';
              } catch (e) {
                return 'ОШИБКА ' + e + ' (' + (Date.now() - t) + ' мс)';
              }
            })()
        """.trimIndent()
    }
}
