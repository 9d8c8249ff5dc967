package ru.valrazo;

import ru.seldalin.styles.BackgroundProcessor;
import ru.seldalin.styles.StyleProcessor;
import ru.valrazo.ui.posts.FontWeightProcessor;

/**
 * Shared style processors. They are static, so every caller uses the same instance.
 */
public final class Styles {



    public static final StyleProcessor BACKGROUND_ONLY = new StyleProcessor(new BackgroundProcessor());

    public static final StyleProcessor READ_UNREAD_POST = new StyleProcessor(new FontWeightProcessor());

}
