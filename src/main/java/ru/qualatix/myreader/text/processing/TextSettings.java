/*
 * Global, unsynchronized static settings that TextProcessor and TextSourceHelper read when
 * building and rewriting reader HTML.
 */
package ru.qualatix.myreader.text.processing;

public final class TextSettings {
    public static boolean fitImages;
    public static int webViewWidth;
    public static float webViewScale;
    public static boolean optimize;
    public static boolean ignoreFontSize;
    public static boolean ignoreFontFamily;
    public static boolean ignoreColors;
    public static boolean justify;
    public static boolean bold;
    public static String css;
}
