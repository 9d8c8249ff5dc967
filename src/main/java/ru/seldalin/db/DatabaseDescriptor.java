package ru.seldalin.db;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;

/**
 * Интерфейс, задающий контракт по созданию и обновлению БД
 *
 */
public interface DatabaseDescriptor {
	
	/**
	 * Получить имя БД
	 * (либо имя, либо путь)
	 *
	 */
	public abstract String getName();

	
	/**
	 * Получить путь к файлу БД
	 * (либо имя, либо путь)
	 *
	 */
	public abstract File getFile();

	
	/**
	 * Получить версию БД
	 *
	 */
	public abstract int getVersion();
	
	
	/**
	 * Вызывается когда БД впервые создается,
	 * должен выполнить инициализацию БД 
	 *
	 */
	public abstract void onCreate(SQLiteDatabase db);

	/**
	 * Вызывается когда версия информации в БД не совпадает с версией из дескриптора.
	 * Старая версия БД передается параметром oldVersion, новая --  newVersion.
	 *
	 */
	public abstract void onUpdate(SQLiteDatabase db, int oldVersion, int newVersion) throws IOException;
	
	/**
	 * Вызывается когда версия БД не соответствует ожидаемой информации,
	 * а вызов onUpdate привел к ошибке. Дескриптор должен
	 * удалить ВСЕ данные. Потом будет вызвана onCreate
	 *
	 */
	public abstract void dropAll(SQLiteDatabase db);


}
