/*
 * Appends timestamped, tagged lines to events.log in the app's files directory and returns the
 * newest lines as one string. Both methods lock the same object, so a trim in add cannot
 * interleave with another append or with tail reading the file.
 */
package app.syravel

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Диагностический журнал событий.
// Держим маленьким: короткая история, не тысячи строк.
object DiagLog {
    private const val MAX = 120_000

    private fun file(c: Context) = File(c.filesDir, "events.log")

    @Synchronized
    fun add(c: Context, tag: String, msg: String) {
        try {
            val f = file(c)
            val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
            f.appendText("$stamp [$tag] $msg\n")
            // Подрезаем, если разросся.
            if (f.length() > MAX) {
                val text = f.readText()
                f.writeText(text.takeLast(MAX / 2))
            }
        } catch (_: Exception) {
            // Журнал — вспомогательный, его сбой не должен ронять приложение.
        }
    }

    @Synchronized
    fun tail(c: Context, lines: Int = 120): String {
        val f = file(c)
        if (!f.exists()) return "(журнал пуст)"
        // ifEmpty handles a file that exists but holds no lines, giving the same text as a missing
        // file.
        return f.readLines().takeLast(lines).joinToString("\n").ifEmpty { "(журнал пуст)" }
    }
}
