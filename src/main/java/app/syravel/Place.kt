package app.syravel

// Выбранный город: имя, координаты и часовой пояс (пустой — по долготе).
data class Place(val name: String, val lat: Double, val lon: Double, val tz: String)
