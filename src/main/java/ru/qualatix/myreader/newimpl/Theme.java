/*
 * Post display themes, each pairing an Android style resource with a CSS template for the page
 * body and with text, background and link colors as CSS strings. getFromSettings chooses a theme
 * from the post_theme preference, rewriting two names first and falling back to LIGHT.
 */
package ru.qualatix.myreader.newimpl;

import android.content.Context;
import android.preference.PreferenceManager;

import ru.qualatix.myreader.R;

public enum Theme {
    /**
     * In each template, padding 3px $PADDING 3px $PADDING sets top and bottom to 3px and left and
     * right to whatever replaces $PADDING, and $ADD$ marks where extra body declarations go;
     * neither placeholder is filled in here.
     */
    LIGHT(R.style.Theme_Light_ValraZo, "body {background-color: white; color:black; padding: 3px $PADDING"
          + " 3px $PADDING; margin: 4px; $ADD$} ",
          "black", "white", "#2200C1"),
    /**
     * DARK and DARK_MIN share the same CSS and colors and differ only in their style resource, as
     * do LIGHT and LIGHT_MIN.
     */
    DARK(R.style.Theme_Dark_ValraZo, "body {background-color: black; color:white; padding: 3px $PADDING"
          + " 3px $PADDING; margin: 4px; $ADD$} A {color: #9999ff;} ",
          "white", "black", "lightblue"),
    DARK_MIN(R.style.Theme_DarkMin_ValraZo, "body {background-color: black; color:white; padding: 3px $PADDING"
          + " 3px $PADDING; margin: 4px; $ADD$} A {color: #9999ff;} ",
          "white", "black", "lightblue"),
    LIGHT_MIN(R.style.Theme_LightMin_ValraZo, "body {background-color: white; color:black; padding: 3px $PADDING"
          + " 3px $PADDING; margin: 4px; $ADD$} ",
          "black", "white", "#2200C1"),
    /**
     * NIGHT_MIN uses grey #c1c0c0 text on black, lower in contrast than the white text of DARK.
     */
    NIGHT_MIN(R.style.Theme_NightMin_ValraZo, "body {background-color: black; color:#c1c0c0; padding: 3px $PADDING"
            + " 3px $PADDING; margin: 4px; $ADD$} A {color: #9999ff;} ",
          "#c1c0c0", "black", "lightblue")
    ;

    public final int themeResourceId;
    public final String style;
    public final String textColor;
    public final String backgroundColor;
    public final String linkColor;

    Theme(int themeResourceId, String style, String textColor, String backgroundColor, String linkColor) {
        this.themeResourceId = themeResourceId;
        this.style = style;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
        this.linkColor = linkColor;
    }

    /**
     * An unset preference gives DARK. WHITE_WITH_J maps to WHITE, which names no constant here, and
     * BLACK_WITH_J to DARK. WHITE, and any unknown name, throw in valueOf and fall back to LIGHT.
     */
    public static Theme getFromSettings(Context ctx) {
        String post_theme = PreferenceManager.getDefaultSharedPreferences(ctx).getString("post_theme",
                DARK.name());
        if("WHITE_WITH_J".equals(post_theme)) {
            post_theme = "WHITE";
        }
        if("BLACK_WITH_J".equals(post_theme)) {
            post_theme = "DARK";
        }

        Theme theme;
        try {
            theme = Theme.valueOf(post_theme);
        } catch (Exception e) {
            theme = LIGHT;
        }
        return theme;
    }
}
