/*
 * Stand-in for the weather services the app uses (Open-Meteo forecast and geocoding, MET Norway's
 * locationforecast), which can't be reached from here. A small HTTP server on 127.0.0.1 answers
 * from stubs/places.csv: the nearest place to the asked coordinates, the time now in its zone.
 * The system properties stub.fail.forecast and stub.fail.met make that service answer with the
 * given HTTP status, stub.delay.ms makes every answer wait. install() routes the services' hosts
 * to it for this JVM.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan
import org.json.JSONArray
import org.json.JSONObject

object WeatherStub {
    class Spot(
        val name: String, val lat: Double, val lon: Double, val tz: String, val country: String,
        val temp: Double, val code: Int, val windKmh: Double, val high: Double, val low: Double
    )

    private val HOSTS = setOf("api.open-meteo.com", "geocoding-api.open-meteo.com", "api.met.no")

    val spots: List<Spot> by lazy {
        File(System.getProperty("stubs.dir", "stubs"), "places.csv").readLines()
            .filter { it.isNotBlank() && !it.startsWith("#") }
            .map { it.split(",") }
            .map { f -> Spot(f[0], f[1].toDouble(), f[2].toDouble(), f[3], f[4], f[5].toDouble(),
                f[6].toInt(), f[7].toDouble(), f[8].toDouble(), f[9].toDouble()) }
    }

    /** Starts the server once per JVM and routes the services' hosts to it. */
    @Synchronized
    fun install() {
        if (System.getProperty("stub.port") != null) return
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The forecast handler ignores which variables and how many days are asked for and always
        // returns the same current and daily fields with only today's day, whereas Open-Meteo
        // returns just the variables and days requested.
        server.createContext("/v1/forecast") { answer(it, "forecast") { q -> forecast(q) } }
        server.createContext("/v1/search") { answer(it, null) { q -> search(q) } }
        server.createContext("/weatherapi/locationforecast/2.0/compact") { answer(it, "met") { q -> met(q) } }
        server.start()
        System.setProperty("stub.port", server.address.port.toString())
        // Opened before the factory is set, so these keep the JDK's own handlers.
        val plain = mapOf("http" to URL("http://localhost/"), "https" to URL("https://localhost/"))
        URL.setURLStreamHandlerFactory { protocol ->
            plain[protocol]?.let { base ->
                object : URLStreamHandler() {
                    override fun openConnection(u: URL): URLConnection =
                        if (u.host in HOSTS) URL("http", "127.0.0.1", System.getProperty("stub.port").toInt(), u.file).openConnection()
                        else URL(base, u.toExternalForm()).openConnection()
                }
            }
        }
    }

    private fun answer(ex: HttpExchange, service: String?, body: (Map<String, String>) -> JSONObject) {
        val q = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        System.getProperty("stub.delay.ms")?.let { Thread.sleep(it.toLong()) }
        val fail = service?.let { System.getProperty("stub.fail.$it") }?.toInt()
        // A forced failure sends only {"error":true}, while Open-Meteo's own error bodies also
        // carry a "reason" text.
        val (code, text) = if (fail != null) fail to "{\"error\":true}" else 200 to body(q).toString()
        val bytes = text.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.responseHeaders.add("Access-Control-Allow-Origin", "*")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    fun nearest(lat: Double, lon: Double): Spot =
        spots.minByOrNull { (it.lat - lat) * (it.lat - lat) + (it.lon - lon) * (it.lon - lon) }!!

    private fun search(q: Map<String, String>): JSONObject {
        val name = q["name"].orEmpty().lowercase()
        val hits = spots.filter { name.isNotEmpty() && it.name.lowercase().contains(name) }
        return JSONObject().put("results", JSONArray(hits.map {
            JSONObject().put("name", it.name).put("latitude", it.lat).put("longitude", it.lon)
                .put("timezone", it.tz).put("country", it.country)
        }))
    }

    private fun forecast(q: Map<String, String>): JSONObject {
        // Any coordinates get the nearest place in places.csv, and the answer echoes that place's
        // position and zone rather than ones near the asked point as Open-Meteo does.
        val s = nearest(q["latitude"]!!.toDouble(), q["longitude"]!!.toDouble())
        val now = ZonedDateTime.now(ZoneId.of(s.tz))
        val day = now.toLocalDate()
        fun stamp(minute: Long?) = minute?.let { day.atStartOfDay().plusMinutes(it).format(MINUTE) } ?: ""
        val (rise, set) = sun(s, day)
        return JSONObject()
            .put("latitude", s.lat).put("longitude", s.lon).put("timezone", s.tz)
            .put("current", JSONObject().put("time", now.format(MINUTE)).put("temperature_2m", s.temp)
                .put("weather_code", s.code).put("wind_speed_10m", s.windKmh))
            .put("daily", JSONObject().put("time", JSONArray().put(day.toString()))
                .put("sunrise", JSONArray().put(stamp(rise))).put("sunset", JSONArray().put(stamp(set)))
                .put("temperature_2m_max", JSONArray().put(s.high)).put("temperature_2m_min", JSONArray().put(s.low)))
    }

    // 24 hourly steps from this hour: now's temperature first, then a daily swing from low to high.
    private fun met(q: Map<String, String>): JSONObject {
        val s = nearest(q["lat"]!!.toDouble(), q["lon"]!!.toDouble())
        val hour = Instant.now().truncatedTo(ChronoUnit.HOURS)
        // Only 24 hourly steps are built, whereas MET Norway's compact locationforecast covers
        // several days.
        val steps = (0 until 24).map { i ->
            val t = hour.plus(i.toLong(), ChronoUnit.HOURS)
            val local = t.atZone(ZoneId.of(s.tz)).hour
            val temp = if (i == 0) s.temp
                else s.low + (s.high - s.low) * (1 - cos((local - 3) * PI / 12)) / 2
            JSONObject().put("time", t.toString()).put("data", JSONObject()
                .put("instant", JSONObject().put("details", JSONObject()
                    .put("air_temperature", temp).put("wind_speed", s.windKmh / 3.6)))
                .put("next_1_hours", JSONObject().put("summary", JSONObject().put("symbol_code", symbol(s.code)))))
        }
        return JSONObject().put("type", "Feature")
            .put("properties", JSONObject().put("timeseries", JSONArray(steps)))
    }

    private fun symbol(code: Int) = when (code) {
        0 -> "clearsky_day"; 1 -> "fair_day"; 2 -> "partlycloudy_day"; 3 -> "cloudy"; 45, 48 -> "fog"
        51, 61 -> "lightrain"; 53, 63 -> "rain"; 55, 65 -> "heavyrain"; 71 -> "lightsnow"; 73, 77 -> "snow"
        75 -> "heavysnow"; 80 -> "lightrainshowers_day"; 81 -> "rainshowers_day"; 82 -> "heavyrainshowers_day"
        85 -> "snowshowers_day"; 86 -> "heavysnowshowers_day"; in 95..99 -> "rainandthunder"; else -> "cloudy"
    }

    // Sunrise and sunset in local minutes by the plain declination formula; null in polar day or night.
    private fun sun(s: Spot, day: LocalDate): Pair<Long?, Long?> {
        val decl = Math.toRadians(23.44) * sin(2 * PI * (284 + day.dayOfYear) / 365)
        val h = -tan(Math.toRadians(s.lat)) * tan(decl)
        if (h < -1 || h > 1) return null to null
        val half = Math.toDegrees(acos(h)) * 4
        val offset = ZoneId.of(s.tz).rules.getOffset(day.atTime(12, 0)).totalSeconds / 60.0
        val noon = 720 - 4 * s.lon + offset
        return (noon - half).toLong() to (noon + half).toLong()
    }

    private val MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")
}
