/*
 * Two shared style processors built from composable parts: one applies only a background, the
 * other combines text color and font weight so read and unread posts look different.
 */
package ru.qualatix.myreader.newimpl;

import ru.qualatix.common.styles.BackgroundProcessor;
import ru.qualatix.common.styles.FontWeightProcessor;
import ru.qualatix.common.styles.StyleProcessor;
import ru.qualatix.common.styles.TextColorProcessor;

public class Styles {
    /** Только фон. */
    public static final StyleProcessor BACKGROUND_ONLY = new StyleProcessor(new BackgroundProcessor());

    /** Цвет текста и выделение шрифта полужирным шрифтом. */
    public static final StyleProcessor READ_UNREAD_POST = new StyleProcessor(new TextColorProcessor(),
            new FontWeightProcessor());
}
