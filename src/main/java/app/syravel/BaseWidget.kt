package app.syravel

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle

// Общая логика двух вариантов виджета.
open class BaseWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        DiagLog.add(context, "widget", "onUpdate ${javaClass.simpleName}, виджетов: ${appWidgetIds.size}")
        // goAsync keeps the broadcast alive past onUpdate's return; the callback must call finish
        // exactly once or the receiver is held until the system times it out.
        val pending = goAsync()
        Updater.refresh(context) { pending.finish() }
    }

    // Размер ячейки изменился — перерисовываем.
    override fun onAppWidgetOptionsChanged(
        context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle
    ) {
        DiagLog.add(context, "widget", "размер виджета $appWidgetId изменён")
        Updater.render(context)
    }

    // Первый добавленный виджет — сразу грузим погоду.
    override fun onEnabled(context: Context) {
        DiagLog.add(context, "widget", "onEnabled ${javaClass.simpleName}: добавлен первый виджет")
        Updater.refresh(context)
    }

    /**
     * Custom actions are handled before super, so AppWidgetProvider never sees them; any other
     * action falls through to the standard dispatch.
     */
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Updater.ACTION_REFRESH -> {
                DiagLog.add(context, "widget", "обновление по нажатию")
                val pending = goAsync()
                // manual = true is passed only for the tap action; the other refresh paths use the
                // default.
                Updater.refresh(context, manual = true) { pending.finish() }
            }
            Updater.ACTION_TICK -> {
                // The tick step runs asynchronously; finishing only in its callback keeps the
                // process alive until the step completes.
                val pending = goAsync()
                // Даём шагу завершиться, потом финиш.
                Updater.tick(context) { pending.finish() }
            }
            // После обновления приложения перерисовываем виджеты.
            "android.intent.action.MY_PACKAGE_REPLACED" -> {
                DiagLog.add(context, "widget", "приложение обновлено, перерисовываю виджеты")
                val pending = goAsync()
                Updater.refresh(context) { pending.finish() }
            }
            else -> super.onReceive(context, intent)
        }
    }

    // Не осталось ни одного виджета обоих типов — отменяем тик.
    override fun onDisabled(context: Context) {
        // onDisabled fires per provider class, so both widget types are counted before the shared
        // tick is cancelled.
        val mgr = AppWidgetManager.getInstance(context)
        val left = mgr.getAppWidgetIds(ComponentName(context, PwWidget::class.java)).size +
            mgr.getAppWidgetIds(ComponentName(context, PwAnimWidget::class.java)).size
        // Cancel only when neither provider has instances left; otherwise the other type would
        // stop ticking.
        if (left == 0) Updater.cancelTick(context)
    }
}
