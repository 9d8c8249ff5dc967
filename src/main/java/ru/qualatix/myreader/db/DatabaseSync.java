/*
 * Holds one shared static lock object for code that synchronizes on it.
 */
package ru.qualatix.myreader.db;

public final class DatabaseSync {
    public static final Object exceptionSync = new Object();
}
