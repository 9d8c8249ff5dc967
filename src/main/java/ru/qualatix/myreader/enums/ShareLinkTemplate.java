/*
 * Three constants naming share-link templates; they carry no fields or behaviour.
 */
package ru.qualatix.myreader.enums;

public enum ShareLinkTemplate {

	TEXT_LINK, SUBJECT_LINK, TEXT_ONLY

}
