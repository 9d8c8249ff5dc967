/*
 * Selects which posts the list shows and is saved by name in preferences.
 */
package ru.qualatix.myreader.global;

public enum ShowType {
    NORMAL,
    STARRED,
    SHARED,
    LIKED
}
