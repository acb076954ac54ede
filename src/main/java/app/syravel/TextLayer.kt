/*
 * Draws a location's text into a transparent ARGB bitmap sized from the frame's dp dimensions,
 * scaled down so the longer side is at most MAX_SIDE. render sizes everything from s, the shorter
 * bitmap side. It draws the regions in order: city and condition top left, timestamp and refresh
 * icon top right, temperature bottom left, and high/low on the right. City and condition text goes
 * through fit, which tries smaller sizes and two-line splits from bestSplit before truncating. fit
 * changes the TextPaint's textSize, so the drawing code uses whatever size fit settled on.
 */
package app.syravel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import androidx.core.content.res.ResourcesCompat
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Rendert den Text-Layer (Ort, Zustand, Temperatur, Zeitstempel, Hoch/Tief) in ein
 * durchsichtiges ARGB-Bitmap. Schriftgrößen sind relativ zur kürzeren Bitmap-Seite skaliert.
 *
 * Schrift: Nunito (Regular/SemiBold/Bold) via ResourcesCompat.
 */
object TextLayer {

    // Obergrenze der längeren Bitmap-Seite (px); größere Rahmen werden herunterskaliert.
    private const val MAX_SIDE = 560

    /** [widthDp]/[heightDp] = Rahmengröße in dp. [moonShown] verschiebt Hoch/Tief unter den Mond. */
    fun render(
        ctx: Context,
        d: Display,
        widthDp: Int,
        heightDp: Int,
        moonShown: Boolean = false
    ): Bitmap {
        val density = ctx.resources.displayMetrics.density
        val widthPx = (widthDp * density).toInt()
        val heightPx = (heightDp * density).toInt()
        // Example: a 300×200 dp frame at density 3 is 900×600 px, so scale = 560/900 ≈ 0.62 and
        // the bitmap is 560×373; frames already within the limit keep scale 1.
        val scale = min(1f, MAX_SIDE.toFloat() / max(widthPx, heightPx))
        val bmpW = (widthPx * scale).toInt().coerceAtLeast(8)
        val bmpH = (heightPx * scale).toInt().coerceAtLeast(8)
        val bitmap = Bitmap.createBitmap(bmpW, bmpH, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bitmap)
        val s = minOf(bmpW, bmpH).toFloat()

        val nunitoBold = ResourcesCompat.getFont(ctx, R.font.nunito_bold)
        val nunitoSemi = ResourcesCompat.getFont(ctx, R.font.nunito_semibold)
        val nunitoReg = ResourcesCompat.getFont(ctx, R.font.nunito_regular)

        // Schatten-Versatz skaliert mit der Bitmap-Seite, nicht mit der Schriftgröße.
        fun paint(typeface: Typeface?, size: Float, color: Int, shadow: Float): TextPaint {
            val p = TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG or Paint.HINTING_ON)
            p.typeface = typeface; p.textSize = size; p.color = color
            p.setShadowLayer(shadow, 0f, s * 0.006f, 0x99001428.toInt())
            return p
        }

        val margin = s * 0.065f
        val top = s * 0.050f

        val big = { sz: Float, c: Int -> paint(nunitoBold, sz, c, s * 0.013f) }
        val small = { sz: Float, c: Int -> paint(nunitoSemi, sz, c, s * 0.012f) }

        // --- Oben LINKS: Ort (bis 2 Zeilen) + Wetterzustand ---
        val cityP = big(s * 0.100f, Color.WHITE)
        val descP = small(s * 0.080f, 0xF2FFFFFF.toInt())
        // Rechts bleiben 30% der Seite frei.
        val maxTextW = bmpW - 2 * margin - s * 0.30f
        var y = top
        val cityLines = fit(d.city, cityP, maxTextW).lines
        for ((i, ln) in cityLines.withIndex()) {
            y += cityP.textSize * (if (i == 0) 0.95f else 1.05f)
            cv.drawText(ln, margin, y, cityP)
        }
        // The condition lines continue from wherever the last city line ended, so a two-line city
        // pushes them down.
        for ((i, ln) in fit(d.desc, descP, maxTextW).lines.withIndex()) {
            y += descP.textSize * (if (i == 0) 1.25f else 1.12f)
            cv.drawText(ln, margin, y, descP)
        }

        // Oben rechts: Zeitstempel rechtsbündig, Refresh-Symbol eng links davon.
        val tsP = paint(nunitoSemi, s * 0.062f, 0xE6FFFFFF.toInt(), s * 0.010f)
        // While refreshing, the age is replaced by an ellipsis; an empty age draws no text and the
        // icon moves to the right margin.
        val ageTxt = if (d.refreshing) "…" else d.age
        val rowCy = top + tsP.textSize * 1.0f
        val rightEdge = bmpW - margin
        val ageW = if (ageTxt.isEmpty()) 0f else tsP.measureText(ageTxt)
        if (ageTxt.isNotEmpty()) cv.drawText(ageTxt, rightEdge - ageW, rowCy, tsP)
        val sz = s * 0.034f
        // cx is the icon's centre, so subtracting the radius sz puts the circle's right edge a
        // 0.02·s gap left of the text.
        val cx = rightEdge - ageW - (if (ageW > 0f) s * 0.020f else 0f) - sz
        drawRefresh(cv, cx, rowCy - tsP.textSize * 0.34f, sz, s)

        // --- Unten LINKS: große Temperatur + hochgestelltes Gradzeichen ---
        val tempSize = s * 0.34f
        val numP = paint(nunitoReg, tempSize, Color.WHITE, s * 0.016f)
        val degP = paint(nunitoReg, s * 0.16f, Color.WHITE, s * 0.014f)
        val baseline = bmpH - s * 0.045f
        // Gradzeichen an der Ziffernhöhe ("0") ausrichten, unabhängig vom angezeigten Text.
        val dB = Rect(); numP.getTextBounds("0", 0, 1, dB)
        val digitTop = baseline + dB.top
        val textLeft = margin * 0.8f
        cv.drawText(d.temp, textLeft, baseline, numP)
        // The dash placeholder gets no degree sign.
        if (d.temp != "–") {
            val dgR = Rect(); degP.getTextBounds("°", 0, 1, dgR)
            cv.drawText("°", textLeft + numP.measureText(d.temp) + s * 0.012f, digitTop - dgR.top, degP)
        }

        // --- Rechts: Tageshoch/-tief rechtsbündig ---
        val hi = d.high; val lo = d.low
        // Nothing is drawn unless both high and low are present.
        if (hi != null && lo != null) {
            val stat = small(s * 0.074f, 0xF2FFFFFF.toInt())
            // Mit Mond unterhalb davon, sonst direkt unter der Zeitstempel-Zeile.
            val line1Y = if (moonShown) s * 0.315f + stat.textSize * 1.25f else rowCy + stat.textSize * 1.65f
            cv.drawText(hi, rightEdge - stat.measureText(hi), line1Y, stat)
            cv.drawText(lo, rightEdge - stat.measureText(lo), line1Y + stat.textSize * 1.25f, stat)
        }

        return bitmap
    }

    private class Fitted(val lines: List<String>)

    /** 1–2 Zeilen, Schrift so klein wie nötig; erst danach wird mit „…" gekürzt. */
    private fun fit(text: String, p: TextPaint, maxW: Float): Fitted {
        /**
         * The paint's size is not restored; after the fallback it stays at 0.65 of base.
         */
        val base = p.textSize
        // (Skalierung, Zeilenzahl) in Probierreihenfolge.
        val steps = listOf(1f to 1, 0.9f to 1, 1f to 2, 0.85f to 2, 0.75f to 2, 0.65f to 2)
        for ((scale, lines) in steps) {
            p.textSize = base * scale
            if (lines == 1) {
                if (p.measureText(text) <= maxW) return Fitted(listOf(text))
                continue
            }
            // The split is recomputed at each size because widths change with textSize; text
            // without a space or hyphen gives null and skips every two-line step.
            bestSplit(text, p)?.let { sp -> if (sp.all { p.measureText(it) <= maxW }) return Fitted(sp) }
        }
        // Fallback (überlanges Wort): beste Trennung, Rest mit „…".
        bestSplit(text, p)?.let { sp -> return Fitted(sp.map { TextUtils.ellipsize(it, p, maxW, TextUtils.TruncateAt.END).toString() }) }
        return Fitted(listOf(TextUtils.ellipsize(text, p, maxW, TextUtils.TruncateAt.END).toString()))
    }

    /** Zwei ausgewogene Zeilen an Trennzeichen (Leerzeichen, Bindestrich). */
    private fun bestSplit(text: String, p: TextPaint): List<String>? {
        var best: List<String>? = null; var bestScore = Float.MAX_VALUE
        // Only indices 1 to length−2 are tried, so separators at either end are ignored and texts
        // under three characters never split. A space is dropped, while a hyphen stays at the end
        // of the first line.
        for (i in 1 until text.length - 1) {
            val lines = when (text[i]) {
                ' ' -> listOf(text.substring(0, i), text.substring(i + 1))
                '-' -> listOf(text.substring(0, i + 1), text.substring(i + 1))
                else -> null
            } ?: continue
            if (lines.any { it.isBlank() }) continue
            // The score is the wider line's width, so the most balanced split wins. For "New York
            // City", the split after "New York" wins if "New York" measures narrower than "York
            // City".
            val score = lines.maxOf { p.measureText(it) }
            // The strict comparison keeps the earliest split on ties.
            if (score < bestScore) { bestScore = score; best = lines }
        }
        return best
    }

    /** Refresh-Symbol: Kreisbogen mit Pfeilspitze. (cx,cy) = Zentrum, r = Radius, s = Bitmap-Seite. */
    private fun drawRefresh(cv: Canvas, cx: Float, cy: Float, r: Float, s: Float) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = s * 0.011f; strokeCap = Paint.Cap.ROUND
            color = 0xE6FFFFFF.toInt()
            setShadowLayer(s * 0.010f, 0f, s * 0.005f, 0x99001428.toInt())
        }
        // Android measures angles clockwise from three o'clock, so the arc runs from −60° to 220°
        // and leaves an 80° gap at the upper right.
        cv.drawArc(RectF(cx - r, cy - r, cx + r, cy + r), -60f, 280f, false, p)
        // Pfeilspitze am Bogenende.
        val end = Math.toRadians(220.0)
        val tipX = cx + cos(end).toFloat() * r
        val tipY = cy + sin(end).toFloat() * r
        val fp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL; color = 0xE6FFFFFF.toInt()
        }
        val path = Path()
        val size = r * 0.62f                  // Pfeilgröße (skaliert mit Icon)
        // (−sin, cos) is the tangent in the sweep direction, so the tip points onward along the
        // arc. The base spans ±0.75·size radially, about 0.93·r wide in total.
        val px = -sin(end).toFloat() * size * 1.1f          // Spitze entlang der Bogentangente
        val py = cos(end).toFloat() * size * 1.1f
        val ax = cos(end).toFloat() * size * 0.75f          // halbe Basisbreite, radial
        val ay = sin(end).toFloat() * size * 0.75f
        path.moveTo(tipX + px, tipY + py)
        path.lineTo(tipX + ax, tipY + ay)
        path.lineTo(tipX - ax, tipY - ay)
        path.close()
        cv.drawPath(path, fp)
    }

}
