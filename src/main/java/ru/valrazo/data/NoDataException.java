/*
 * Checked exception with no added fields or messages; callers distinguish it by type alone.
 */
package ru.valrazo.data;

public class NoDataException extends Exception {
}
