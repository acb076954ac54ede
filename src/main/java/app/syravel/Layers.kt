/*
 * Holds the static layout data for the animated widget: layer rectangles on a 480-by-480 scene,
 * tint colours and beam brightness keyed by weather and time of day, and the ordered view ids of
 * each sprite layer. Every rectangle map comes from allDay, so a layer either keeps one fixed rect
 * at all times of day or has no night key at all. The id lists work by index, and lambIds and
 * lambSeq are parallel: each has 171 entries.
 */
package app.syravel

import android.graphics.Color

/**
 * Расположение слоёв анимированного виджета на сцене 480×480, тона и яркость лучей.
 * Ключи карт прямоугольников — время суток, ключи тонов и лучей — "погода_время".
 */
object Layers {
    /**
     * Position and size are in scene units, not pixels or dp. WidgetTest expects the blades' width
     * of 140 units to become 140 × 160 / 480 dp, which at density 1.0 rounds to 47 px.
     */
    class Rect(val x: Float, val y: Float, val w: Float, val h: Float)

    /**
     * Maps morning, day and evening to the same rect and adds night only when asked. listOfNotNull
     * drops the null that night = false produces before toMap runs, so such a layer gets three
     * keys and no null entry. All keys share one Rect instance.
     */
    private fun allDay(r: Rect, night: Boolean) =
        listOfNotNull("morning" to r, "day" to r, "evening" to r, if (night) "night" to r else null).toMap()

    // Лопасти мельницы и лучи есть и ночью, остальные слои — только в светлое время.
    val blades = allDay(Rect(300f, 120f, 140f, 140f), night = true)
    /**
     * Beams get a night rect, but the beam comment above makes beamFactor decide whether they
     * appear, and clear_night is its only night key. The cloudy-night widget test therefore
     * expects beams hidden while the blades stay visible.
     */
    val beam = allDay(Rect(0f, 60f, 320f, 200f), night = true)
    /**
     * Fisher, lamb and both ground strips have no night key, which matches the widget test that
     * hides them at night.
     */
    val fisher = allDay(Rect(40f, 290f, 90f, 90f), night = false)
    /**
     * The lamb box spans y 330 to 390, so it overlaps the ground strip that starts at y 370.
     */
    val lamb = allDay(Rect(200f, 330f, 70f, 60f), night = false)
    /**
     * The strip covers y 370 to 420 and gnear covers 410 to 480. The two ground bands overlap by
     * 10 units, and gnear ends exactly on the scene's bottom edge.
     */
    val gstrip = allDay(Rect(0f, 370f, 480f, 50f), night = false)
    val gnear = allDay(Rect(0f, 410f, 480f, 70f), night = false)

    // Тон (MODULATE) там, где спрайт не должен быть дневным белым.
    val bladesTint = mapOf(
        "clear_morning" to Color.rgb(255, 220, 200), "clear_evening" to Color.rgb(255, 190, 150),
        "clear_night" to Color.rgb(90, 100, 150), "partly_morning" to Color.rgb(240, 215, 205),
        "partly_evening" to Color.rgb(240, 185, 160), "partly_night" to Color.rgb(85, 95, 140),
        "cloudy_day" to Color.rgb(200, 200, 205), "cloudy_morning" to Color.rgb(190, 180, 180),
        "cloudy_evening" to Color.rgb(180, 160, 150), "cloudy_night" to Color.rgb(75, 80, 110),
        "wind_morning" to Color.rgb(240, 215, 205), "wind_evening" to Color.rgb(240, 185, 160),
        "wind_night" to Color.rgb(85, 95, 140), "fog_day" to Color.rgb(215, 215, 215),
        "fog_night" to Color.rgb(90, 90, 100), "rain_day" to Color.rgb(170, 180, 195),
        "rain_night" to Color.rgb(70, 75, 100), "heavy_day" to Color.rgb(140, 150, 165),
        "heavy_night" to Color.rgb(60, 65, 90), "storm_day" to Color.rgb(150, 135, 170),
        "storm_night" to Color.rgb(60, 55, 85), "snow_day" to Color.rgb(225, 235, 250),
        "snow_night" to Color.rgb(95, 105, 140)
    )

    // Яркость лучей; нет ключа — лучей нет.
    val beamFactor = mapOf(
        "clear_morning" to 0.8f, "clear_day" to 1.0f, "clear_evening" to 0.8f, "clear_night" to 0.3f,
        "partly_morning" to 0.5f, "partly_day" to 0.6f, "partly_evening" to 0.5f,
        "wind_day" to 0.6f, "cloudy_day" to 0.2f
    )

    /**
     * Thirty ids, bl0 to bl29, in numeric order. beamIds and fisherIds also hold thirty each, so
     * one index stays in range across all three lists.
     */
    val bladeIds = listOf(
        R.id.bl0, R.id.bl1, R.id.bl2, R.id.bl3, R.id.bl4, R.id.bl5, R.id.bl6, R.id.bl7,
        R.id.bl8, R.id.bl9, R.id.bl10, R.id.bl11, R.id.bl12, R.id.bl13, R.id.bl14, R.id.bl15,
        R.id.bl16, R.id.bl17, R.id.bl18, R.id.bl19, R.id.bl20, R.id.bl21, R.id.bl22, R.id.bl23,
        R.id.bl24, R.id.bl25, R.id.bl26, R.id.bl27, R.id.bl28, R.id.bl29
    )
    val beamIds = listOf(
        R.id.bm0, R.id.bm1, R.id.bm2, R.id.bm3, R.id.bm4, R.id.bm5, R.id.bm6, R.id.bm7,
        R.id.bm8, R.id.bm9, R.id.bm10, R.id.bm11, R.id.bm12, R.id.bm13, R.id.bm14, R.id.bm15,
        R.id.bm16, R.id.bm17, R.id.bm18, R.id.bm19, R.id.bm20, R.id.bm21, R.id.bm22, R.id.bm23,
        R.id.bm24, R.id.bm25, R.id.bm26, R.id.bm27, R.id.bm28, R.id.bm29
    )
    val fisherIds = listOf(
        R.id.fs0, R.id.fs1, R.id.fs2, R.id.fs3, R.id.fs4, R.id.fs5, R.id.fs6, R.id.fs7,
        R.id.fs8, R.id.fs9, R.id.fs10, R.id.fs11, R.id.fs12, R.id.fs13, R.id.fs14, R.id.fs15,
        R.id.fs16, R.id.fs17, R.id.fs18, R.id.fs19, R.id.fs20, R.id.fs21, R.id.fs22, R.id.fs23,
        R.id.fs24, R.id.fs25, R.id.fs26, R.id.fs27, R.id.fs28, R.id.fs29
    )
    /**
     * 171 ids, lb0 to lb170, one for each entry of lambSeq. lambSeq climbs from 0 to 122 and then
     * falls back to 75, so 122 appears twice. Entry 0 is frame 0, and the widget test expects the
     * sp_lamb_day_000 sprite in view lb0. A view added here needs a matching lambSeq entry.
     */
    val lambIds = listOf(
        R.id.lb0, R.id.lb1, R.id.lb2, R.id.lb3, R.id.lb4, R.id.lb5, R.id.lb6, R.id.lb7,
        R.id.lb8, R.id.lb9, R.id.lb10, R.id.lb11, R.id.lb12, R.id.lb13, R.id.lb14, R.id.lb15,
        R.id.lb16, R.id.lb17, R.id.lb18, R.id.lb19, R.id.lb20, R.id.lb21, R.id.lb22, R.id.lb23,
        R.id.lb24, R.id.lb25, R.id.lb26, R.id.lb27, R.id.lb28, R.id.lb29, R.id.lb30, R.id.lb31,
        R.id.lb32, R.id.lb33, R.id.lb34, R.id.lb35, R.id.lb36, R.id.lb37, R.id.lb38, R.id.lb39,
        R.id.lb40, R.id.lb41, R.id.lb42, R.id.lb43, R.id.lb44, R.id.lb45, R.id.lb46, R.id.lb47,
        R.id.lb48, R.id.lb49, R.id.lb50, R.id.lb51, R.id.lb52, R.id.lb53, R.id.lb54, R.id.lb55,
        R.id.lb56, R.id.lb57, R.id.lb58, R.id.lb59, R.id.lb60, R.id.lb61, R.id.lb62, R.id.lb63,
        R.id.lb64, R.id.lb65, R.id.lb66, R.id.lb67, R.id.lb68, R.id.lb69, R.id.lb70, R.id.lb71,
        R.id.lb72, R.id.lb73, R.id.lb74, R.id.lb75, R.id.lb76, R.id.lb77, R.id.lb78, R.id.lb79,
        R.id.lb80, R.id.lb81, R.id.lb82, R.id.lb83, R.id.lb84, R.id.lb85, R.id.lb86, R.id.lb87,
        R.id.lb88, R.id.lb89, R.id.lb90, R.id.lb91, R.id.lb92, R.id.lb93, R.id.lb94, R.id.lb95,
        R.id.lb96, R.id.lb97, R.id.lb98, R.id.lb99, R.id.lb100, R.id.lb101, R.id.lb102, R.id.lb103,
        R.id.lb104, R.id.lb105, R.id.lb106, R.id.lb107, R.id.lb108, R.id.lb109, R.id.lb110, R.id.lb111,
        R.id.lb112, R.id.lb113, R.id.lb114, R.id.lb115, R.id.lb116, R.id.lb117, R.id.lb118, R.id.lb119,
        R.id.lb120, R.id.lb121, R.id.lb122, R.id.lb123, R.id.lb124, R.id.lb125, R.id.lb126, R.id.lb127,
        R.id.lb128, R.id.lb129, R.id.lb130, R.id.lb131, R.id.lb132, R.id.lb133, R.id.lb134, R.id.lb135,
        R.id.lb136, R.id.lb137, R.id.lb138, R.id.lb139, R.id.lb140, R.id.lb141, R.id.lb142, R.id.lb143,
        R.id.lb144, R.id.lb145, R.id.lb146, R.id.lb147, R.id.lb148, R.id.lb149, R.id.lb150, R.id.lb151,
        R.id.lb152, R.id.lb153, R.id.lb154, R.id.lb155, R.id.lb156, R.id.lb157, R.id.lb158, R.id.lb159,
        R.id.lb160, R.id.lb161, R.id.lb162, R.id.lb163, R.id.lb164, R.id.lb165, R.id.lb166, R.id.lb167,
        R.id.lb168, R.id.lb169, R.id.lb170
    )
    /**
     * Sixty strip ids, gs0 to gs59.
     */
    val gstripIds = listOf(
        R.id.gs0, R.id.gs1, R.id.gs2, R.id.gs3, R.id.gs4, R.id.gs5, R.id.gs6, R.id.gs7,
        R.id.gs8, R.id.gs9, R.id.gs10, R.id.gs11, R.id.gs12, R.id.gs13, R.id.gs14, R.id.gs15,
        R.id.gs16, R.id.gs17, R.id.gs18, R.id.gs19, R.id.gs20, R.id.gs21, R.id.gs22, R.id.gs23,
        R.id.gs24, R.id.gs25, R.id.gs26, R.id.gs27, R.id.gs28, R.id.gs29, R.id.gs30, R.id.gs31,
        R.id.gs32, R.id.gs33, R.id.gs34, R.id.gs35, R.id.gs36, R.id.gs37, R.id.gs38, R.id.gs39,
        R.id.gs40, R.id.gs41, R.id.gs42, R.id.gs43, R.id.gs44, R.id.gs45, R.id.gs46, R.id.gs47,
        R.id.gs48, R.id.gs49, R.id.gs50, R.id.gs51, R.id.gs52, R.id.gs53, R.id.gs54, R.id.gs55,
        R.id.gs56, R.id.gs57, R.id.gs58, R.id.gs59
    )
    /**
     * Twenty ids, gn0 to gn19. The ground lists differ in length from each other and from the
     * sprite lists, so each layer has its own index range.
     */
    val gnearIds = listOf(
        R.id.gn0, R.id.gn1, R.id.gn2, R.id.gn3, R.id.gn4, R.id.gn5, R.id.gn6, R.id.gn7,
        R.id.gn8, R.id.gn9, R.id.gn10, R.id.gn11, R.id.gn12, R.id.gn13, R.id.gn14, R.id.gn15,
        R.id.gn16, R.id.gn17, R.id.gn18, R.id.gn19
    )

    // Кадр ягнёнка для каждого из 171 вида: проход вперёд и часть назад.
    val lambSeq = listOf(
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
        20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39,
        40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59,
        60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79,
        80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99,
        100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119,
        120, 121, 122, 122, 121, 120, 119, 118, 117, 116, 115, 114, 113, 112, 111, 110, 109, 108, 107, 106,
        105, 104, 103, 102, 101, 100, 99, 98, 97, 96, 95, 94, 93, 92, 91, 90, 89, 88, 87, 86,
        85, 84, 83, 82, 81, 80, 79, 78, 77, 76, 75
    )
}
