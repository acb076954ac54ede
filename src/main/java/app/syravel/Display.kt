/*
 * Holds the strings and scene keys that a widget render needs, and build assembles them from Prefs
 * and the cached weather. Without a cache that Weather.parse accepts, build returns a fallback
 * with an error description, a dash for the temperature and a fixed background. Otherwise,
 * overrides from settings win over the values computed from the weather, and those values also
 * name the background resource.
 */
package app.syravel

import android.content.Context

// Всё, что нужно, чтобы нарисовать виджет: данные + имя готового фона.
class Display(
    val city: String,
    val desc: String,
    val temp: String,
    val age: String,
    val bgName: String,
    val high: String? = null,
    val low: String? = null,
    val refreshing: Boolean = false,
    val weather: String = "clear",
    val tod: String = "day",
    val season: String = "summer",
    val moon: Int = 4           // фаза луны
) {
    // Луна видна только ночью при ясной или малооблачной погоде.
    val moonVisible: Boolean
        get() = tod == "night" && weather in listOf("clear", "partly", "wind", "cloudy")

    companion object {
        // Negative values get the Unicode minus sign and every value gets a degree mark, so -5
        // gives "−5°" and 3 gives "3°".
        private fun signed(t: Int): String =
            (if (t < 0) "\u2212" + (-t) else "$t") + "\u00B0"  // минус → настоящий знак −

        fun build(ctx: Context): Display {
            val place = Prefs.place(ctx)
            val lang = Prefs.lang(ctx)
            val refreshing = Prefs.refreshing(ctx)
            val cache = Prefs.cache(ctx, place)
            // A missing cache and an unparseable one both take the early fallback.
            val w = cache?.let { Weather.parse(it) }
                ?: return Display(
                    city = place.name,
                    desc = Weather.errorText(Prefs.error(ctx), lang),
                    temp = "–", age = "", bgName = "bg_clear_day_summer",
                    refreshing = refreshing
                )

            // Переопределения из настроек важнее вычисленных значений.
            val weather = Prefs.override(ctx, "ovWeather") ?: Weather.sceneWeather(w.code, w.windKmh)
            val tod = Prefs.override(ctx, "ovTod") ?: Weather.timeOfDay(w)
            // A negative latitude marks the southern hemisphere.
            val season = Prefs.override(ctx, "ovSeason") ?: Weather.season(w.month, place.lat < 0)
            // For example, clear, day and summer give "bg_clear_day_summer", the same name the
            // fallback uses.
            val bg = "bg_${weather}_${tod}_$season"

            // The main temperature gets no degree mark, so -3 becomes "−3".
            val t = if (w.temp < 0) "\u2212${-w.temp}" else "${w.temp}"

            val fetched = Prefs.cacheTime(ctx)
            // A cache time of zero or less gives an empty age label.
            val age = if (fetched > 0)
                Weather.ageLabel(System.currentTimeMillis() - fetched, lang) else ""

            // Each label is prefixed to its signed temperature, and a null maxTemp or minTemp
            // leaves high or low null.
            val (hi, lo) = Weather.highLow(lang)
            return Display(
                city = place.name,
                desc = Weather.describe(w.code, lang),
                temp = t,
                age = age,
                bgName = bg,
                high = w.maxTemp?.let { "$hi ${signed(it)}" },
                low = w.minTemp?.let { "$lo ${signed(it)}" },
                refreshing = refreshing,
                weather = weather,
                tod = tod,
                season = season,
                moon = Weather.moonPhase(System.currentTimeMillis(), place.lat < 0)
            )
        }
    }
}
