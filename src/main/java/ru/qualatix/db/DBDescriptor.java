package ru.qualatix.db;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Describes one database. When getName returns null, the helper opens the file from getFile on
 * external storage instead.
 */
public interface DBDescriptor {
    String getName();

    int getVersion();

    /**
     * should create database from the scratch
     */
    void onCreate(SQLiteDatabase db);

    /**
     * should update existing database to the new version
     */
    void onUpdate(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * should drop all database tables
     */
    void dropAll(SQLiteDatabase db);

    File getFile();
}
