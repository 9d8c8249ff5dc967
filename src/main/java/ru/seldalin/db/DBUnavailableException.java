package ru.seldalin.db;

import android.database.sqlite.SQLiteException;

/**
 * Исключение, сигнализирующее о том, что БД
 * недоступна, поскольку /sdcard не примонтирован.
 * 
 */
public class DBUnavailableException extends SQLiteException{}
