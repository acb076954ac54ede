/*
 * Stand-in for the launcher that hosts the widgets. Robolectric applies each RemoteViews update to
 * the widget's views on the calling thread; a real launcher applies them one at a time on its own
 * thread, so updates from the app's load threads are applied one at a time here too.
 */
package stubs

import android.appwidget.AppWidgetManager
import android.widget.RemoteViews
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager

@Implements(AppWidgetManager::class)
class HomeScreen : ShadowAppWidgetManager() {
    @Implementation
    override fun updateAppWidget(appWidgetId: Int, views: RemoteViews) = synchronized(HomeScreen::class.java) {
        super.updateAppWidget(appWidgetId, views)
    }
}
