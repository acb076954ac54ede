package app.syravel

/**
 * Wetter-Snapshot eines Standorts. Die Minutenfelder ([nowMin], [sunriseMin], [sunsetMin])
 * zählen ab Mitternacht; Sonnenzeiten und Hoch/Tief können fehlen.
 */
data class Snapshot(
    val temp: Int,
    val code: Int,
    val windKmh: Double,
    val timeLocal: String,
    val month: Int,
    val nowMin: Int,
    val sunriseMin: Int?,
    val sunsetMin: Int?,
    val maxTemp: Int?,
    val minTemp: Int?
)
