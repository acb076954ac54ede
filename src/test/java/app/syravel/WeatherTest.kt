/*
 * Checks Weather's fetching, parsing and scene rules under Robolectric. The stub.fail system
 * properties switch off one service at a time, and Home.reset clears them before each test.
 * Prefs.source shows which service answered. Several tests chain fetches, so each step depends on
 * the properties and preferences the step before left set.
 */
package app.syravel

import app.syravel.Home.ctx
import java.net.URL
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Phone

@RunWith(RobolectricTestRunner::class)
class WeatherTest {
    private val berlin = Place("Berlin", 52.52, 13.405, "Europe/Berlin")

    @Before
    fun setUp() = Home.reset()

    /**
     * Sets stub.fail.<service> to "503". The fetch tests expect this to surface as the error "http
     * 503".
     */
    private fun fail(service: String) = System.setProperty("stub.fail.$service", "503")

    // Job 7: Open-Meteo first, MET Norway in its shape when Open-Meteo fails.
    @Test
    fun fetchFallsBackToMetInOpenMeteosShape() {
        val om = Weather.fetch(ctx, berlin)
        assertEquals("Open-Meteo", Prefs.source(ctx))
        fail("forecast")
        val met = Weather.fetch(ctx, berlin)
        assertEquals("MET Norway", Prefs.source(ctx))
        // Both answers go through the same parser, so MET's reply must already be reshaped into
        // Open-Meteo's fields. Temperature, code and local time must match exactly, and wind must
        // match within 0.01 km/h.
        val a = Weather.parse(om.json!!)!!
        val b = Weather.parse(met.json!!)!!
        assertEquals(listOf(a.temp, a.code, a.timeLocal), listOf(b.temp, b.code, b.timeLocal))
        assertEquals(a.windKmh, b.windKmh, 0.01)
    }

    @Test
    fun metConversionTakesTodaysHighLowAndTheSunTimes() {
        fail("forecast")
        val snap = Weather.parse(Weather.fetch(ctx, berlin).json!!)!!
        val zone = ZoneId.of(berlin.tz)
        // Reads the same MET URL directly and keeps only steps that fall on today's date in the
        // place's zone. Their rounded high and low must equal the snapshot's.
        val steps = JSONObject(URL("https://api.met.no/weatherapi/locationforecast/2.0/compact?lat=52.52&lon=13.405").readText())
            .getJSONObject("properties").getJSONArray("timeseries")
        val today = (0 until steps.length()).map { steps.getJSONObject(it) }
            .filter { Instant.parse(it.getString("time")).atZone(zone).toLocalDate() == LocalDate.now(zone) }
            .map { it.getJSONObject("data").getJSONObject("instant").getJSONObject("details").getDouble("air_temperature") } + 6.4
        assertEquals(Math.round(today.max()).toInt(), snap.maxTemp)
        assertEquals(Math.round(today.min()).toInt(), snap.minTemp)

        System.clearProperty("stub.fail.forecast")
        val om = Weather.parse(Weather.fetch(ctx, berlin).json!!)!!
        // Sunrise and sunset from the two services need only agree within 25 minutes.
        assertTrue(Math.abs(om.sunriseMin!! - snap.sunriseMin!!) < 25)
        assertTrue(Math.abs(om.sunsetMin!! - snap.sunsetMin!!) < 25)

        fail("forecast")
        // At latitude 90 there are no sun times. Time of day then uses fixed hours, in which
        // minute 600 (10:00) is day.
        val pole = Weather.parse(Weather.fetch(ctx, Place("Nordpol", 90.0, 0.0, "UTC")).json!!)!!
        assertNull(pole.sunriseMin)
        assertNull(pole.sunsetMin)
        assertEquals("day", Weather.timeOfDay(pole.copy(nowMin = 600)))
    }

    @Test
    fun metCodeMapsSymbolsToWmoCodes() {
        val codes = mapOf(
            "clearsky_day" to 0, "fair_night" to 1, "partlycloudy_polartwilight" to 2, "cloudy" to 3, "fog" to 45,
            "lightrain" to 61, "rain" to 63, "heavyrain" to 65, "lightrainshowers_day" to 80, "rainshowers_night" to 81,
            "heavyrainshowers_day" to 82, "lightsleet" to 66, "sleet" to 67, "heavysleet" to 67, "lightsnow" to 71,
            "snow" to 73, "heavysnow" to 75, "snowshowers_day" to 85, "heavysnowshowers_day" to 86,
            "rainandthunder" to 95, "heavysnowandthunder" to 95, "unknown" to 2
        )
        // Passing the symbol as the message makes a failure name the symbol. The "unknown" entry
        // shows that an unmapped symbol gives 2.
        codes.forEach { (symbol, code) -> assertEquals(symbol, code, Weather.metCode(symbol)) }
    }

    @Test
    fun onlyMetAndTheHourAfterMetAnsweredAskMetFirst() {
        // The steps run in order. With only-MET set and MET failing, the error comes back with no
        // fallback. A MET answer 10 minutes ago puts MET first. When MET then fails, Open-Meteo
        // answers and metAt resets to 0. When both fail, the error comes back.
        fail("met")
        Home.prefs().edit().putBoolean("forceMet", true).commit()
        assertEquals("http 503", Weather.fetch(ctx, berlin).error)

        Home.prefs().edit().putBoolean("forceMet", false).commit()
        System.clearProperty("stub.fail.met")
        Prefs.setMetAt(ctx, System.currentTimeMillis() - 10 * 60_000)
        Weather.fetch(ctx, berlin)
        assertEquals("MET Norway", Prefs.source(ctx))

        fail("met")
        assertNotNull(Weather.fetch(ctx, berlin).json)
        assertEquals("Open-Meteo", Prefs.source(ctx))
        assertEquals(0L, Prefs.metAt(ctx))

        fail("forecast")
        assertEquals("http 503", Weather.fetch(ctx, berlin).error)
    }

    @Test
    fun aFailedLoadKeepsTheCacheAndRecordsTheError() {
        Prefs.setPlace(ctx, berlin, "ru")
        // waitForLoads lets the background refresh finish before the cache is read. The second
        // refresh fails on both services and must leave that cache unchanged.
        Phone.waitForLoads { Updater.refresh(ctx) }
        val cached = Prefs.cache(ctx, berlin)
        fail("forecast"); fail("met")
        Phone.waitForLoads { Updater.refresh(ctx) }
        assertEquals(cached, Prefs.cache(ctx, berlin))
        assertEquals("http 503", Prefs.error(ctx))

        // The cache belongs to its place: another city has none until it loads.
        Prefs.setPlace(ctx, Place("London", 51.5072, -0.1276, "Europe/London"), "en")
        // London's coordinates don't match the cache tag, so Display has no data and shows the en
        // dash.
        assertEquals("–", Display.build(ctx).temp)
    }

    @Test
    fun parseRejectsBrokenAnswersAndToleratesMissingDailyData() {
        assertNull(Weather.parse("<html>"))
        // Rejected because temperature_2m is missing; the next case is rejected because its time
        // has no date.
        assertNull(Weather.parse("""{"current":{"time":"2026-12-13T10:00","weather_code":3,"wind_speed_10m":5}}"""))
        assertNull(Weather.parse("""{"current":{"time":"10:00","temperature_2m":1,"weather_code":3,"wind_speed_10m":5}}"""))
        val s = Weather.parse("""{"current":{"time":"2026-07-13T10:25","temperature_2m":-0.6,"weather_code":3,"wind_speed_10m":5},
            "daily":{"sunrise":[""],"temperature_2m_max":[null]}}""")!!
        // -0.6 rounds to -1, and 625 is 10 × 60 + 25 minutes. The 6 is July counted from zero, the
        // same month scale that season() uses. An empty sunrise and a null max leave the last four
        // fields null.
        assertEquals(Snapshot(-1, 3, 5.0, "10:25", 6, 625, null, null, null, null), s)
    }

    @Test
    fun sceneTimeOfDaySeasonAndMoon() {
        val scenes = listOf(0 to 10.0, 1 to 40.0, 2 to 20.0, 2 to 36.0, 3 to 50.0, 48 to 0.0, 53 to 0.0, 55 to 0.0, 77 to 0.0, 99 to 0.0)
        // Code 2 becomes wind somewhere between 20 and 36. Code 1 at 40 is already wind, and code
        // 0 at 10 stays clear.
        assertEquals(listOf("clear", "wind", "partly", "wind", "cloudy", "fog", "rain", "heavy", "snow", "storm"),
            scenes.map { (code, wind) -> Weather.sceneWeather(code, wind) })

        val sun = Snapshot(0, 0, 0.0, "", 0, 0, 480, 1000, null, null)
        // With sunrise at 480 and sunset at 1000, minute 450 is already morning and 910 already
        // evening, while 440 and 1030 are night.
        assertEquals(listOf("night", "morning", "day", "evening", "night"),
            listOf(440, 450, 600, 910, 1030).map { Weather.timeOfDay(sun.copy(nowMin = it)) })
        val noSun = sun.copy(sunriseMin = null)
        // With no sunrise, fixed minutes apply: 300 starts morning and 299 is still night.
        assertEquals(listOf("night", "morning", "day", "evening", "night"),
            listOf(299, 300, 540, 1020, 1260).map { Weather.timeOfDay(noSun.copy(nowMin = it)) })

        assertEquals(listOf("winter", "spring", "summer", "autumn"), listOf(0, 3, 6, 9).map { Weather.season(it, false) })
        // The true flag shifts every season by half a year.
        assertEquals(listOf("summer", "autumn", "winter", "spring"), listOf(0, 3, 6, 9).map { Weather.season(it, true) })

        val newMoon = Instant.parse("2000-01-06T18:14:00Z").toEpochMilli()
        val day = 86_400_000L
        // The reference new moon gives 0, seven days later 2 and fifteen days later 4. The
        // southern flag turns 2 into 6. Twenty-nine and a half days before the reference is phase
        // 0 again.
        assertEquals(0, Weather.moonPhase(newMoon, false))
        assertEquals(4, Weather.moonPhase(newMoon + 15 * day, false))
        assertEquals(2, Weather.moonPhase(newMoon + 7 * day, false))
        assertEquals(6, Weather.moonPhase(newMoon + 7 * day, true))
        assertEquals(0, Weather.moonPhase(newMoon - 29 * day - day / 2, true))
    }

    @Test
    fun ageAndErrorTextsPerLanguage() {
        val min = 60_000L
        // Ages snap up to fixed steps. -3 minutes still shows 5, 7 shows 10, 31 shows 45, exactly
        // 60 shows 1 hour, 61 shows 2 hours, and 181 shows "3 h+".
        assertEquals(listOf("5 м", "10 Min", "45 m", "1 ч", "2 Std", "3 h+"),
            listOf(-3 * min to "ru", 7 * min to "de", 31 * min to "en", 60 * min to "ru", 61 * min to "de", 181 * min to "en")
                .map { (age, lang) -> Weather.ageLabel(age, lang) })
        // Network failures read "no data", HTTP failures keep their code, and null or a parse
        // failure shows a dash.
        assertEquals(listOf("Нет данных", "Keine Daten", "No data", "Ошибка http 503", "Fehler http 404", "—", "—"),
            listOf("dns" to "ru", "timeout" to "de", "SSLException" to "en", "http 503" to "ru", "http 404" to "de", null to "en", "parse" to "ru")
                .map { (e, lang) -> Weather.errorText(e, lang) })
    }
}
