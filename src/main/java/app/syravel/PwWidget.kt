package app.syravel

// Обычный виджет: готовый фон и текст.
class PwWidget : BaseWidget()
