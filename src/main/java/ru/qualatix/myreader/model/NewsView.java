/*
 * How a post opens, which Post parses from a stored name with valueOf.
 */
package ru.qualatix.myreader.model;

public enum NewsView {
    RSS,
    MOBILIZED,
    AUTO
}
