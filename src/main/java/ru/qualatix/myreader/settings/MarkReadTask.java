package ru.qualatix.myreader.settings;

/**
 * Действие после отметки "прочитано".
 *
 */
public enum MarkReadTask {
	TO_LIST,//к списку
	NEXT,//к след.
	NONE,//никуда
}
