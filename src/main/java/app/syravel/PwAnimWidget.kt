package app.syravel

// Анимированный виджет: фон, слои спрайтов и текст.
class PwAnimWidget : BaseWidget()
