/*
 * Loads current weather for a Place and turns it into a Snapshot plus display labels. fetch asks
 * Open-Meteo first and falls back to MET Norway, whose reply convertMet rewrites into the same
 * JSON shape, so parse reads either source the same way. The only state kept across calls lives in
 * Prefs: the source name and the time of the last MET success, which makes later fetches skip
 * Open-Meteo for an hour. Callers pass Fetched.json to parse, then feed the Snapshot fields to
 * sceneWeather, timeOfDay, season and describe.
 */
package app.syravel

import android.content.Context
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.tan
import org.json.JSONArray
import org.json.JSONObject

object Weather {
    /**
     * On success json holds Open-Meteo-shaped text and error is null; on failure json is null and
     * error holds a short code such as "dns", "timeout", "http 503" or an exception's simple name,
     * which errorText turns into display text.
     */
    class Fetched(val json: String?, val error: String?)

    private const val FORECAST =
        "https://api.open-meteo.com/v1/forecast"
    private const val MET =
        "https://api.met.no/weatherapi/locationforecast/2.0/compact"
    // User-Agent для запросов к MET Norway
    private const val UA = "SyraVel/0.5 (+https://forecast-app.example)"

    /**
     * Сначала пробуем Open-Meteo с коротким таймаутом. При сбое — MET Norway,
     * чей ответ сами приводим к формату Open-Meteo.
     * Если MET включён принудительно или использовался менее часа назад — сразу MET.
     */
    fun fetch(ctx: Context, p: Place): Fetched {
        val forceMet = Prefs.forceMet(ctx)
        // metAt is the time of the last MET success and is reset to 0 after each Open-Meteo
        // success, so this is true only during the hour after Open-Meteo last failed over to MET.
        val recentMet = System.currentTimeMillis() - Prefs.metAt(ctx) < 3600_000
        var omError: String? = null
        if (!forceMet && !recentMet) {
            val om = fetchOpenMeteo(p, 6000)
            if (om.json != null) {
                Prefs.setSource(ctx, "Open-Meteo")
                Prefs.setMetAt(ctx, 0)
                return om
            }
            omError = om.error
        }
        // Reached when MET is forced, used recently, or Open-Meteo has just failed.
        val met = fetchMet(p)
        if (met.json != null) {
            Prefs.setSource(ctx, "MET Norway")
            Prefs.setMetAt(ctx, System.currentTimeMillis())
            return met
        }
        // MET тоже молчит, а Open-Meteo ещё не пробовали — пробуем в последний раз
        if (!forceMet && recentMet) {
            val om = fetchOpenMeteo(p, 6000)
            if (om.json != null) {
                Prefs.setSource(ctx, "Open-Meteo")
                Prefs.setMetAt(ctx, 0)
            }
            return om
        }
        // fetchMet sets an error on every failure path, so met.error wins here and omError acts
        // only as a backstop.
        return Fetched(null, met.error ?: omError)
    }

    private fun fetchMet(p: Place): Fetched {
        // Locale.US keeps a decimal point in the query even where the device locale writes a
        // comma.
        val la = String.format(Locale.US, "%.4f", p.lat)
        val lo = String.format(Locale.US, "%.4f", p.lon)
        val conn = (URL("$MET?lat=$la&lon=$lo").openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000; readTimeout = 12_000
            setRequestProperty("User-Agent", UA)
        }
        return try {
            // The return inside try still runs the finally block, so the connection is closed on
            // every path.
            if (conn.responseCode != 200) return Fetched(null, "http ${conn.responseCode}")
            val body = conn.inputStream.bufferedReader().readText()
            // A JSONException from convertMet on a malformed body is not caught there; it lands in
            // the generic catch below and comes back as "JSONException".
            val json = convertMet(body, p) ?: return Fetched(null, "met parse")
            Fetched(json, null)
        } catch (e: UnknownHostException) {
            Fetched(null, "dns")
        } catch (e: SocketTimeoutException) {
            Fetched(null, "timeout")
        } catch (e: Exception) {
            Fetched(null, e.javaClass.simpleName)
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Uses the place's zone id when it is set and valid; otherwise it estimates an offset of one
     * hour per 15° of longitude, e.g. lon 37.6 gives 2.51, rounded to +3.
     */
    private fun zoneOf(p: Place): ZoneId =
        try { if (p.tz.isNotEmpty()) ZoneId.of(p.tz) else ZoneOffset.ofHours((p.lon / 15).roundToInt()) }
        catch (e: Exception) { ZoneOffset.ofHours((p.lon / 15).roundToInt()) }

    private fun symbolOf(data: JSONObject): String {
        // The shortest period that has a symbol wins; with none of the three, the fallback maps to
        // code 2 through metCode.
        for (key in listOf("next_1_hours", "next_6_hours", "next_12_hours")) {
            val code = data.optJSONObject(key)?.optJSONObject("summary")
                ?.optString("symbol_code")
            if (!code.isNullOrEmpty()) return code
        }
        return "partlycloudy"
    }

    /** WMO-код Open-Meteo по symbol_code MET Norway. */
    fun metCode(symbol: String): Int {
        // Day/night suffixes are dropped, so "lightrainshowers_day" becomes "lightrainshowers" and
        // gives code 80.
        val base = symbol.replace(Regex("_(day|night|polartwilight)$"), "")
        val heavy = base.startsWith("heavy")
        val light = base.startsWith("light")
        val shower = base.contains("showers")
        // Branches are tried in order and the first match wins, so any symbol with "thunder" is 95
        // even when it also names snow or rain. Every code returned here has an entry in NAMES.
        return when {
            base.contains("thunder") -> 95
            base.contains("snow") -> when {
                shower -> if (heavy) 86 else 85
                heavy -> 75
                light -> 71
                else -> 73
            }
            // Plain and heavy sleet both give 67; only a "light" prefix without "heavy" gives 66.
            base.contains("sleet") -> if (heavy || !light) 67 else 66
            base.contains("rain") -> when {
                shower -> if (heavy) 82 else if (light) 80 else 81
                heavy -> 65
                light -> 61
                else -> 63
            }
            base == "fog" -> 45
            base == "clearsky" -> 0
            base == "fair" -> 1
            base == "partlycloudy" -> 2
            base == "cloudy" -> 3
            else -> 2
        }
    }

    private fun convertMet(body: String, p: Place): String? {
        val ts = JSONObject(body).getJSONObject("properties").getJSONArray("timeseries")
        if (ts.length() == 0) return null
        val zone = zoneOf(p)
        val now = ZonedDateTime.now(zone)
        val today = now.toLocalDate()
        // The first timeseries entry stands for the current conditions.
        val first = ts.getJSONObject(0)
        val d = first.getJSONObject("data")
        val inst = d.getJSONObject("instant").getJSONObject("details")
        val current = inst.getDouble("air_temperature")
        // MET reports wind in m/s; times 3.6 gives km/h, e.g. 5 m/s becomes 18 km/h.
        val windKmh = inst.optDouble("wind_speed", 0.0) * 3.6

        // The high and low start from the current reading, so they never exclude it, and are
        // widened only by entries falling on today's local date.
        var maxT = current
        var minT = current
        for (i in 0 until ts.length()) {
            val step = ts.getJSONObject(i)
            val local = Instant.parse(step.getString("time")).atZone(zone).toLocalDate()
            // Stops at the first entry past today, which depends on the entries being in time
            // order.
            if (local.isAfter(today)) break
            if (local == today) {
                val t = step.getJSONObject("data").getJSONObject("instant")
                    .getJSONObject("details").getDouble("air_temperature")
                if (t > maxT) maxT = t
                if (t < minT) minT = t
            }
        }
        val (rise, set) = sunMinutes(p.lat, p.lon, today, zone)
        fun stamp(m: Int?): String =
            if (m == null) "" else String.format("%sT%02d:%02d", today, m / 60, m % 60)

        val daily = JSONObject()
            .put("sunrise", JSONArray().put(stamp(rise)))
            .put("sunset", JSONArray().put(stamp(set)))
            .put("temperature_2m_max", JSONArray().put(maxT))
            .put("temperature_2m_min", JSONArray().put(minT))
        // The output has only the fields parse reads, laid out as in an Open-Meteo reply with
        // forecast_days=1: one-element daily arrays and a local time without seconds.
        return JSONObject()
            .put("current", JSONObject()
                .put("time", now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")))
                .put("temperature_2m", current)
                .put("weather_code", metCode(symbolOf(d)))
                .put("wind_speed_10m", windKmh))
            .put("daily", daily)
            .toString()
    }

    /** Восход/закат в местных минутах (зенит 90.833°), null при полярном дне или ночи. */
    private fun sunMinutes(lat: Double, lon: Double, date: LocalDate, zone: ZoneId): Pair<Int?, Int?> {
        // Wraps into 0..1439; the final % 1440 covers values such as 1439.6 that round up to 1440
        // and become 0.
        fun norm(m: Double) = (((m % 1440) + 1440) % 1440).roundToInt() % 1440
        val n = date.dayOfYear - 1
        // g is the fractional year in radians that both the equation of time and the declination
        // below depend on.
        val g = 2 * PI / 365 * n
        // уравнение времени, минуты
        val et = 229.18 * (0.000075 + 0.001868 * cos(g) - 0.032077 * sin(g) -
            0.014615 * cos(2 * g) - 0.040849 * sin(2 * g))
        // Solar declination in radians.
        val dec = 0.006918 - 0.399912 * cos(g) + 0.070257 * sin(g) -
            0.006758 * cos(2 * g) + 0.000907 * sin(2 * g) -
            0.002697 * cos(3 * g) + 0.00148 * sin(3 * g)
        val latR = Math.toRadians(lat)
        // Cosine of the sunrise hour angle; a value outside [-1, 1] means the sun does not cross
        // the chosen zenith that day.
        val cosH = cos(Math.toRadians(90.833)) / (cos(latR) * cos(dec)) - tan(latR) * tan(dec)
        if (cosH < -1.0 || cosH > 1.0) return null to null
        val ha = Math.toDegrees(acos(cosH))
        // The zone offset in minutes at local midnight, so a DST change later that day is ignored.
        val off = zone.rules.getOffset(date.atStartOfDay(zone).toInstant()).totalSeconds / 60.0
        // 720 is solar noon at UTC in minutes, and each degree of longitude or hour angle is 4
        // minutes. At lon 0 with ha 90, et 0 and offset 0, rise is 360 (06:00) and set is 1080
        // (18:00).
        val rise = 720 - 4 * (lon + ha) - et + off
        val set = 720 - 4 * (lon - ha) - et + off
        return norm(rise) to norm(set)
    }

    private fun fetchOpenMeteo(p: Place, timeoutMs: Int): Fetched {
        val url = URL(
            "$FORECAST?latitude=${p.lat}&longitude=${p.lon}" +
                "&timezone=auto&forecast_days=1" +
                "&current=temperature_2m,weather_code,wind_speed_10m" +
                "&daily=sunrise,sunset,temperature_2m_max,temperature_2m_min"
        )
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = timeoutMs; readTimeout = timeoutMs
        }
        return try {
            if (conn.responseCode != 200) return Fetched(null, "http ${conn.responseCode}")
            Fetched(conn.inputStream.bufferedReader().readText(), null)
        } catch (e: UnknownHostException) {
            Fetched(null, "dns")
        } catch (e: SocketTimeoutException) {
            Fetched(null, "timeout")
        } catch (e: Exception) {
            Fetched(null, e.javaClass.simpleName)
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Reads HH and mm from a "yyyy-MM-ddTHH:mm" string; a time part of 07:45 gives 7*60+45 = 465.
     */
    private fun minutes(t: String) =
        t.substring(11, 13).toInt() * 60 + t.substring(14, 16).toInt()

    /**
     * Returns null on any JSON or format error, e.g. a missing current field or a time string too
     * short for the substrings.
     */
    fun parse(json: String): Snapshot? = try {
        val o = JSONObject(json)
        val cur = o.getJSONObject("current")
        val time = cur.getString("time")
        val daily = o.optJSONObject("daily")
        Snapshot(
            temp = cur.getDouble("temperature_2m").roundToInt(),
            code = cur.getInt("weather_code"),
            windKmh = cur.getDouble("wind_speed_10m"),
            timeLocal = time.substring(11, 16),
            month = time.substring(5, 7).toInt() - 1,
            nowMin = minutes(time),
            sunriseMin = daily?.optJSONArray("sunrise")?.optString(0)
                ?.takeIf { it.length >= 16 }?.let { minutes(it) },
            sunsetMin = daily?.optJSONArray("sunset")?.optString(0)
                ?.takeIf { it.length >= 16 }?.let { minutes(it) },
            maxTemp = daily?.optJSONArray("temperature_2m_max")?.optDouble(0)
                ?.takeUnless { it.isNaN() }?.roundToInt(),
            minTemp = daily?.optJSONArray("temperature_2m_min")?.optDouble(0)
                ?.takeUnless { it.isNaN() }?.roundToInt()
        )
    } catch (e: Exception) { null }

    fun sceneWeather(code: Int, windKmh: Double): String = when {
        // Only clear and partly cloudy skies switch to "wind" above 35 km/h; the other codes
        // ignore wind.
        code <= 1 -> if (windKmh > 35) "wind" else "clear"
        code == 2 -> if (windKmh > 35) "wind" else "partly"
        code == 3 -> "cloudy"
        code == 45 || code == 48 -> "fog"
        code in listOf(51, 53, 56, 61, 63, 80) -> "rain"
        code in listOf(55, 57, 65, 66, 67, 81, 82) -> "heavy"
        code in listOf(71, 73, 75, 77, 85, 86) -> "snow"
        // Covers 95, 96 and 99; codes not listed anywhere here fall back to "partly".
        code >= 95 -> "storm"
        else -> "partly"
    }

    fun moonPhase(nowMs: Long, southern: Boolean): Int {
        val synodic = 29.530588853
        val ref = Instant.parse("2000-01-06T18:14:00Z").toEpochMilli()
        // Days since ref, taken modulo the synodic month; adding synodic before the second modulo
        // keeps dates before ref positive. Age 0 is phase 0.
        val age = (((nowMs - ref) / 86_400_000.0 % synodic) + synodic) % synodic
        // Rounds to the nearest eighth, so an age of 29 days gives 7.86, rounded to 8, which wraps
        // to 0.
        val phase = (age / synodic * 8).roundToInt() % 8
        // The Southern Hemisphere mirrors the index: 2 becomes 6, while 0 and 4 stay the same.
        return if (southern) (8 - phase) % 8 else phase
    }

    fun season(month: Int, southern: Boolean): String {
        // Takes a 0-based month; the south shifts it by six, so January (0) counts as summer.
        val m = if (southern) (month + 6) % 12 else month
        return when (m) {
            in 2..4 -> "spring"
            in 5..7 -> "summer"
            in 8..10 -> "autumn"
            else -> "winter"
        }
    }

    fun timeOfDay(s: Snapshot): String {
        val rise = s.sunriseMin; val set = s.sunsetMin
        // With no sun times, fixed clock bands apply: 05:00–09:00 morning, 09:00–17:00 day,
        // 17:00–21:00 evening.
        if (rise == null || set == null) return when (s.nowMin) {
            in 300 until 540 -> "morning"; in 540 until 1020 -> "day"
            in 1020 until 1260 -> "evening"; else -> "night"
        }
        if (s.nowMin < rise - 30) return "night"
        // With sunrise 360 and sunset 1200, 330–449 is morning, 450–1109 is day and 1110–1229 is
        // evening. When the day is shorter than three hours the day band is empty and the first
        // matching band wins.
        return when (s.nowMin) {
            in (rise - 30) until rise + 90 -> "morning"
            in rise + 90 until set - 90 -> "day"
            in set - 90 until set + 30 -> "evening"
            else -> "night"
        }
    }

    fun ageLabel(ageMs: Long, lang: String): String {
        // Whole minutes, rounded down and never negative; a future time counts as 0.
        val min = (ageMs / 60_000).coerceAtLeast(0)
        val steps = listOf(5, 10, 15, 20, 25, 30, 45, 60, 120, 180)
        val mU = if (lang == "ru") "м" else if (lang == "de") "Min" else "m"
        val hU = if (lang == "ru") "ч" else if (lang == "de") "Std" else "h"
        // Rounds up to the next step: 7 min gives "10 m", 50 gives "1 h", 90 gives "2 h", and
        // anything over 180 gives "3 h+".
        val hit = steps.firstOrNull { min <= it }
        return hit?.let { if (it < 60) "$it $mU" else "${it / 60} $hU" } ?: "3 $hU+"
    }

    fun highLow(lang: String): Pair<String, String> = when (lang) {
        "ru" -> "Макс." to "Мин."
        "de" -> "Max." to "Min."
        else -> "High" to "Low"
    }

    /**
     * Accepts the error codes produced by fetchMet and fetchOpenMeteo; names not ending in
     * "Exception" and unknown codes show a dash.
     */
    fun errorText(e: String?, lang: String): String = when {
        e == null -> "—"
        e == "dns" || e == "timeout" || e.endsWith("Exception") || e == "met parse" ->
            if (lang == "ru") "Нет данных" else if (lang == "de") "Keine Daten" else "No data"
        e.startsWith("http") ->
            (if (lang == "ru") "Ошибка " else if (lang == "de") "Fehler " else "Error ") + e
        else -> "—"
    }

    fun describe(code: Int, lang: String): String {
        // Codes without an entry show a dash.
        val arr = NAMES[code] ?: return "—"
        // Each NAMES array is ordered Russian, English, German; any language other than ru and de
        // gets English.
        return arr[when (lang) { "ru" -> 0; "de" -> 2; else -> 1 }]
    }

    private val NAMES = mapOf(
        0 to arrayOf("Ясно", "Clear sky", "Klar"),
        1 to arrayOf("Преимущественно ясно", "Mainly clear", "Überwiegend klar"),
        2 to arrayOf("Переменная облачность", "Partly cloudy", "Teilweise bewölkt"),
        3 to arrayOf("Пасмурно", "Overcast", "Bedeckt"),
        45 to arrayOf("Туман", "Fog", "Nebel"),
        48 to arrayOf("Туман с изморозью", "Rime fog", "Reifnebel"),
        51 to arrayOf("Слабая морось", "Light drizzle", "Leichter Nieselregen"),
        53 to arrayOf("Морось", "Drizzle", "Nieselregen"),
        55 to arrayOf("Сильная морось", "Dense drizzle", "Starker Nieselregen"),
        56 to arrayOf("Ледяная морось", "Freezing drizzle", "Gefrierender Nieselregen"),
        57 to arrayOf("Ледяная морось", "Freezing drizzle", "Gefrierender Nieselregen"),
        61 to arrayOf("Небольшой дождь", "Light rain", "Leichter Regen"),
        63 to arrayOf("Дождь", "Rain", "Regen"),
        65 to arrayOf("Сильный дождь", "Heavy rain", "Starker Regen"),
        66 to arrayOf("Ледяной дождь", "Freezing rain", "Gefrierender Regen"),
        67 to arrayOf("Ледяной дождь", "Freezing rain", "Gefrierender Regen"),
        71 to arrayOf("Небольшой снег", "Light snow", "Leichter Schneefall"),
        73 to arrayOf("Снег", "Snow", "Schneefall"),
        75 to arrayOf("Сильный снег", "Heavy snow", "Starker Schneefall"),
        77 to arrayOf("Снежная крупа", "Snow grains", "Schneegriesel"),
        80 to arrayOf("Ливневый дождь", "Rain showers", "Regenschauer"),
        81 to arrayOf("Ливень", "Heavy showers", "Starke Schauer"),
        82 to arrayOf("Сильный ливень", "Violent showers", "Heftige Schauer"),
        85 to arrayOf("Снегопад", "Snow showers", "Schneeschauer"),
        86 to arrayOf("Сильный снегопад", "Heavy snow showers", "Starke Schneeschauer"),
        95 to arrayOf("Гроза", "Thunderstorm", "Gewitter"),
        96 to arrayOf("Гроза с градом", "Thunderstorm with hail", "Gewitter mit Hagel"),
        99 to arrayOf("Гроза с градом", "Thunderstorm with hail", "Gewitter mit Hagel")
    )
}
