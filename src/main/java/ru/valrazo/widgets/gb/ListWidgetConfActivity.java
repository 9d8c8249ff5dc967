/*
 * Widget setup screen that, once setup is done, refreshes the configured widget through the shared
 * provider update for OldListWidget.
 */
package ru.valrazo.widgets.gb;

import ru.valrazo.widgets.common.AbstractListWidgetProvider;
import ru.valrazo.widgets.common.ListWidgetConfigurationActivity;

public final class ListWidgetConfActivity extends ListWidgetConfigurationActivity {

    @Override
    protected void onWidgetReady(int appWidgetId) {
        AbstractListWidgetProvider.updateWidgets(this, OldListWidget.class, appWidgetId);
    }

}
