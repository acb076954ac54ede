package app.syravel

import android.app.ActivityManager
import android.app.usage.UsageStatsManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.PowerManager
import android.webkit.WebView
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Самодиагностика: собирает текстовый отчёт о приложении, телефоне, питании,
 *  сети, запросах к погодным сервисам, разборе погоды и виджетах. */
object Diagnostics {

    /**
     * Label and address pairs that the HTTPS section requests in this order. The first label also
     * works as a match key further down: only an entry whose label starts with that text gets an
     * excerpt of its body printed, so renaming that entry silently drops the excerpt.
     */
    private val URLS = listOf(
        "Open-Meteo, прогноз" to
            "https://api.open-meteo.com/v1/forecast?latitude=55.7558&longitude=37.6173&current=temperature_2m,weather_code",
        "Open-Meteo, поиск города" to
            "https://geocoding-api.open-meteo.com/v1/search?name=Moscow&count=1",
        "Сайт Poly Weather" to "https://poly-weather.pages.dev/robots.txt",
        "Яндекс (для сравнения)" to "https://yandex.ru/",
        "Google (для сравнения)" to "https://www.gstatic.com/generate_204",
        "Запасной: MET Norway" to "https://api.met.no/weatherapi/locationforecast/2.0/compact?lat=55.75&lon=37.62",
        "Запасной: wttr.in" to "https://wttr.in/Moscow?format=3",
        "Запасной: Open-Meteo (платный адрес)" to "https://customer-api.open-meteo.com/v1/forecast?latitude=55.75&longitude=37.62&current=temperature_2m",
    )

    /**
     * These are resolved one by one in the DNS section. The list is separate from URLS, so adding
     * a URL does not add its host here.
     */
    private val HOSTS = listOf(
        "api.open-meteo.com", "geocoding-api.open-meteo.com", "poly-weather.pages.dev",
        "yandex.ru", "www.gstatic.com", "api.met.no", "wttr.in", "customer-api.open-meteo.com",
    )

    /**
     * Everything runs sequentially on the calling thread: DNS lookups, up to eight HTTP requests
     * and a live weather fetch. Each request may wait 10 s to connect and 10 s to read, so the
     * requests alone can take about 8 × 20 = 160 s. Keep this call off the main thread, where
     * Android rejects network access. The caller supplies webResult ready-made.
     */
    fun build(ctx: Context, webResult: String): String {
        val r = StringBuilder()
        // Appends the text plus a newline; the StringBuilder it returns is ignored by every
        // caller.
        fun line(s: String) = r.append(s).append('\n')
        // Writes a header, then runs the block. Any Exception thrown inside is turned into one
        // error line, so a failing section does not abort the rest of the report. Lines the block
        // wrote before the throw stay in the output.
        fun section(title: String, block: () -> Unit) {
            r.append("\n== ").append(title).append(" ==\n")
            try { block() } catch (e: Exception) { line("ОШИБКА раздела: ${e.javaClass.simpleName}: ${e.message}") }
        }

        line("Poly Weather: отчёт диагностики")
        // Uses the device's default time zone, and appends its id so the time can be read
        // unambiguously. Locale.US keeps the digits ASCII.
        line("Время: " + SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()) +
            " (${TimeZone.getDefault().id})")
        // Read once and shared by the app section and the weather-parse section, so both describe
        // the same place.
        val place = Prefs.place(ctx)
        line("В отчёте нет личных данных: только модель телефона, версии и результаты проверок сети.")

        section("Приложение") {
            // A lookup failure here is caught by section and shown as that section's error line.
            val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            line("Версия: ${pi.versionName} (${pi.longVersionCode}), пакет ${ctx.packageName}")
            line("Город: ${place.name} (${place.lat}, ${place.lon}), язык: ${Prefs.lang(ctx)}")
            line("Последняя ошибка погоды: ${Prefs.error(ctx) ?: "нет"}")
            line("Сохранённая погода: ${if (Prefs.cache(ctx, place) != null) "есть" else "нет"}")
            // An empty tz prints a placeholder instead of a blank value.
            line("Часовой пояс города: ${place.tz.ifEmpty { "не задан (по долготе)" }}")
            line("Источник последней погоды: ${Prefs.source(ctx)}; проверка «только MET»: ${if (Prefs.forceMet(ctx)) "включена" else "выключена"}")
        }

        section("Телефон") {
            line("Модель: ${Build.MANUFACTURER} ${Build.MODEL} (${Build.DEVICE})")
            line("Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}), патч безопасности ${Build.VERSION.SECURITY_PATCH}")
            line("Сборка: ${Build.DISPLAY}")
            // Версия прошивки MIUI/HyperOS, если она есть.
            for (p in listOf("ro.mi.os.version.name", "ro.mi.os.version.code",
                             "ro.miui.ui.version.name")) {
                // prop returns an empty string for unset or unreadable properties. Only non-empty
                // values are printed, so on devices without these properties no lines appear.
                val v = prop(p); if (v.isNotEmpty()) line("$p = $v")
            }
            val dm = ctx.resources.displayMetrics
            line("Экран: ${dm.widthPixels}x${dm.heightPixels}, плотность ${dm.density} (${dm.densityDpi} dpi)")
            line("Язык системы: ${Locale.getDefault()}")
            // Any exception is mapped to null, so the line below prints the fallback word instead
            // of failing the section.
            val wv = try { WebView.getCurrentWebViewPackage() } catch (_: Exception) { null }
            line("WebView: ${wv?.packageName ?: "нет"} ${wv?.versionName ?: ""}")
        }

        section("Питание и фон") {
            val pm = ctx.getSystemService(PowerManager::class.java)
            line("Игнорирует оптимизацию батареи: ${pm.isIgnoringBatteryOptimizations(ctx.packageName)}")
            line("Режим экономии: ${pm.isPowerSaveMode}, Doze: ${pm.isDeviceIdleMode}")
            line("Фон ограничен системой: ${ctx.getSystemService(ActivityManager::class.java).isBackgroundRestricted}")
            // This has its own try so that a failure here still lets the final line of the section
            // be written. Section-level catching would skip it.
            try {
                val bucket = ctx.getSystemService(UsageStatsManager::class.java).appStandbyBucket
                // The raw number is always printed. A value outside the five known buckets gets
                // "?" as its name.
                line("Группа ожидания: $bucket (" + when (bucket) {
                    UsageStatsManager.STANDBY_BUCKET_ACTIVE -> "ACTIVE"
                    UsageStatsManager.STANDBY_BUCKET_WORKING_SET -> "WORKING_SET"
                    UsageStatsManager.STANDBY_BUCKET_FREQUENT -> "FREQUENT"
                    UsageStatsManager.STANDBY_BUCKET_RARE -> "RARE"
                    UsageStatsManager.STANDBY_BUCKET_RESTRICTED -> "RESTRICTED"
                    else -> "?"
                } + ")")
            } catch (e: Exception) {
                line("Группа ожидания: недоступна")
            }
            line("Автозапуск Xiaomi программа определить не может: проверь в Настройки > Приложения > Poly Weather.")
        }

        section("Сеть") {
            val cm = ctx.getSystemService(ConnectivityManager::class.java)
            val active = cm.activeNetwork
            // A null result, including when there is no active network at all, is reported as no
            // active network.
            val caps = cm.getNetworkCapabilities(active)
            if (caps == null) {
                line("Активной сети нет")
            } else {
                // Every matching transport is listed, so a VPN over Wi-Fi gives "Wi-Fi, VPN". A
                // transport outside these four yields an empty type.
                val transports = listOf(
                    NetworkCapabilities.TRANSPORT_WIFI to "Wi-Fi",
                    NetworkCapabilities.TRANSPORT_CELLULAR to "мобильная",
                    NetworkCapabilities.TRANSPORT_VPN to "VPN",
                    NetworkCapabilities.TRANSPORT_ETHERNET to "кабель",
                ).filter { caps.hasTransport(it.first) }.joinToString(", ") { it.second }
                line("Тип: $transports")
                line("Есть интернет: ${caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)}" +
                     ", проверен системой: ${caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)}")
                line("Без VPN: ${caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)}" +
                     ", без ограничения трафика: ${caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)}")
            }
            // Scans every network, not just the active one, so a VPN is reported even when the
            // active network's capabilities lack the VPN transport.
            val anyVpn = cm.allNetworks.any { n ->
                cm.getNetworkCapabilities(n)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            }
            line("VPN в системе: $anyVpn")
            val bg = cm.restrictBackgroundStatus
            line("Экономия трафика (фон): " + when (bg) {
                ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED -> "выключена"
                ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED -> "включена, приложению разрешено"
                ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED -> "включена, приложению запрещено"
                else -> "?"
            })
            // Reads only the JVM system property. A null value prints the fallback word.
            line("Прокси: ${System.getProperty("http.proxyHost") ?: "нет"}")
        }

        section("Адреса (DNS)") {
            for (h in HOSTS) {
                // The elapsed time is measured for failures too, so a slow timeout is
                // distinguishable from an instant error.
                val t = System.nanoTime()
                try {
                    // A null hostAddress is shown as "?" rather than breaking the list.
                    val ips = InetAddress.getAllByName(h).joinToString(", ") { it.hostAddress ?: "?" }
                    line("$h: ${ms(t)} мс, $ips")
                } catch (e: Exception) {
                    line("$h: ОШИБКА ${e.javaClass.simpleName} (${ms(t)} мс)")
                }
            }
        }

        section("Запросы (HTTPS, из приложения)") {
            for ((name, url) in URLS) {
                val t = System.nanoTime()
                try {
                    val c = URL(url).openConnection() as HttpURLConnection
                    c.connectTimeout = 10000
                    c.readTimeout = 10000
                    c.setRequestProperty("User-Agent", "SyraVel-diagnostics/0.4")
                    // Reading responseCode performs the connection and request. Errors up to here
                    // land in the catch below with the elapsed time.
                    val code = c.responseCode
                    // Takes the normal stream for 2xx codes and the error stream otherwise. A
                    // missing error stream or a read failure leaves the body empty, but the status
                    // code is still reported.
                    val body = try {
                        (if (code in 200..299) c.inputStream else c.errorStream)
                            ?.bufferedReader()?.readText() ?: ""
                    } catch (e: Exception) { "" }
                    // The length is the number of characters read as text.
                    line("$name: HTTP $code, ${body.length} байт, ${ms(t)} мс")
                    if (name.startsWith("Open-Meteo, прогноз")) {
                        // The first 160 characters, with newlines flattened, so the excerpt stays
                        // on one report line.
                        line("  начало ответа: " + body.take(160).replace("\n", " "))
                    }
                    c.disconnect()
                } catch (e: Exception) {
                    // The message is cut to 120 characters. A null message prints as "null".
                    line("$name: ОШИБКА ${e.javaClass.simpleName}: ${e.message?.take(120)} (${ms(t)} мс)")
                }
            }
        }

        section("Запрос из WebView (как в самом приложении)") {
            line(webResult)
        }

        section("Разбор погоды для виджета") {
            val t = System.nanoTime()
            // A live fetch for the stored place. When json is null, its error is printed instead
            // of "ок".
            val f = Weather.fetch(ctx, place)
            line("Запрос: ${if (f.json != null) "ок" else "ошибка ${f.error}"}, ${ms(t)} мс")
            val snap = f.json?.let { Weather.parse(it) }
            if (snap == null) line("Разбор: не удался")
            else {
                val scene = Weather.sceneWeather(snap.code, snap.windKmh)
                val tod = Weather.timeOfDay(snap)
                // The hemisphere flag comes from the sign of the latitude: lat −33.9 passes true,
                // lat 55.75 passes false.
                val season = Weather.season(snap.month, place.lat < 0)
                // The drawable name is assembled from the three parts. getIdentifier returns 0
                // when no drawable has that name, which prints false.
                val frame = "bg_${scene}_${tod}_$season"
                line("Температура ${snap.temp}, код ${snap.code}, ветер ${snap.windKmh} км/ч, местное время ${snap.timeLocal}")
                // Minutes since midnight become HH:MM; for example, 385 gives 6 h and 25 min, so
                // "06:25". A missing value prints "null".
                val sr = snap.sunriseMin?.let { m -> String.format("%02d:%02d", m / 60, m % 60) }
                val ss = snap.sunsetMin?.let { m -> String.format("%02d:%02d", m / 60, m % 60) }
                line("Восход $sr, закат $ss")
                line("Кадр: $frame, картинка в приложении: ${ctx.resources.getIdentifier(frame, "drawable", ctx.packageName) != 0}")
            }
        }

        section("Виджеты на экране") {
            val am = AppWidgetManager.getInstance(ctx)
            // Counts placed instances for each of the two widget providers separately.
            listOf("Обычный" to PwWidget::class.java, "Тест анимации" to PwAnimWidget::class.java)
                .forEach { (name, cls) ->
                    val ids = am.getAppWidgetIds(ComponentName(ctx, cls))
                    line("$name: ${ids.size} шт.")
                    ids.forEach { id ->
                        val opts = am.getAppWidgetOptions(id)
                        // Sizes are in dp. getInt yields 0 when the host has not supplied an
                        // option.
                        val w0 = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
                        val w1 = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
                        val h0 = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
                        val h1 = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
                        line("  id $id: ширина $w0..$w1 dp, высота $h0..$h1 dp")
                    }
                }
        }

        section("Журнал событий (последние записи)") {
            // The log tail is inserted as returned, as the last section of the report.
            line(DiagLog.tail(ctx))
        }

        return r.toString()
    }

    /**
     * Elapsed milliseconds since t0, truncated by integer division: 2_499_999 ns gives 2 ms.
     */
    private fun ms(t0: Long) = (System.nanoTime() - t0) / 1_000_000

    /** Системное свойство Android (тихо пусто, если недоступно). */
    private fun prop(key: String): String = try {
        // Runs getprop as a child process with stderr merged into stdout, then trims the output.
        // The process is destroyed even if reading fails, and any exception yields an empty
        // string.
        ProcessBuilder("getprop", key).redirectErrorStream(true).start().let { p ->
            try { p.inputStream.bufferedReader().use { it.readText() }.trim() } finally { p.destroy() }
        }
    } catch (_: Exception) { "" }
}
