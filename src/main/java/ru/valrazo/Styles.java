/*
 * Holds two shared StyleProcessor instances, one built around a BackgroundProcessor and one around
 * a FontWeightProcessor, for callers to reuse.
 */
package ru.valrazo;

import ru.qualatix.common.styles.BackgroundProcessor;
import ru.qualatix.common.styles.StyleProcessor;
import ru.qualatix.common.styles.FontWeightProcessor;

public final class Styles {



    public static final StyleProcessor BACKGROUND_ONLY = new StyleProcessor(new BackgroundProcessor());

    public static final StyleProcessor READ_UNREAD_POST = new StyleProcessor(new FontWeightProcessor());

}
