/*
 * Wraps the single SharedPreferences file "prefs": the chosen place and language, one weather
 * cache tagged with its place, and refresh state (error, refreshing flag, source, last MET time).
 * Setters use apply, which writes to disk in the background, while later reads in the process
 * already see the new value.
 */
package app.syravel

import android.content.Context
import android.content.SharedPreferences

// Настройки и кэш погоды.
object Prefs {
    // Город по умолчанию — тот же, что проверяет диагностика.
    private val MOSCOW = Place("Москва", 55.7558, 37.6173, "Europe/Moscow")

    private fun sp(c: Context): SharedPreferences = c.getSharedPreferences("prefs", Context.MODE_PRIVATE)

    /**
     * Builds the cache tag from Double.toString, for example "52.52,13.405". Only a place whose
     * coordinates print the same way finds the cache.
     */
    private fun key(p: Place) = "${p.lat},${p.lon}"

    fun place(c: Context): Place {
        val s = sp(c)
        // A missing name means no place was ever saved. setPlace writes name, lat, lon and tz
        // together, so once name exists the parsed keys exist as well.
        if (!s.contains("name")) return MOSCOW
        return Place(
            s.getString("name", MOSCOW.name)!!,
            s.getString("lat", null)!!.toDouble(),
            s.getString("lon", null)!!.toDouble(),
            s.getString("tz", "")!!
        )
    }

    fun lang(c: Context): String = sp(c).getString("lang", "ru")!!

    fun setPlace(c: Context, p: Place, lang: String) {
        sp(c).edit().putString("name", p.name).putString("lat", p.lat.toString())
            .putString("lon", p.lon.toString()).putString("tz", p.tz).putString("lang", lang).apply()
    }

    // Кэш принадлежит одному городу: для другого его нет.
    fun cache(c: Context, p: Place): String? {
        val s = sp(c)
        return if (s.getString("cachePlace", null) == key(p)) s.getString("cache", null) else null
    }

    fun setCache(c: Context, p: Place, json: String) {
        // cacheTime is not tagged with the place. The tick test ages it by 15 minutes to force a
        // reload.
        sp(c).edit().putString("cache", json).putString("cachePlace", key(p))
            .putLong("cacheTime", System.currentTimeMillis()).apply()
    }

    fun cacheTime(c: Context): Long = sp(c).getLong("cacheTime", 0)

    fun error(c: Context): String? = sp(c).getString("error", null)

    fun setError(c: Context, e: String?) = sp(c).edit().putString("error", e).apply()

    fun refreshing(c: Context): Boolean = sp(c).getBoolean("refreshing", false)

    fun setRefreshing(c: Context, on: Boolean) = sp(c).edit().putBoolean("refreshing", on).apply()

    fun override(c: Context, key: String): String? = sp(c).getString(key, null)

    fun forceMet(c: Context): Boolean = sp(c).getBoolean("forceMet", false)

    fun source(c: Context): String = sp(c).getString("source", "—")!!

    fun setSource(c: Context, s: String) = sp(c).edit().putString("source", s).apply()

    fun metAt(c: Context): Long = sp(c).getLong("metAt", 0)

    fun setMetAt(c: Context, t: Long) = sp(c).edit().putLong("metAt", t).apply()
}
