/*
 * Carries two maps exactly as passed: a string-to-string sort map and a string-to-integer order.
 */
package ru.qualatix.myreader.model;

import java.util.Map;

public class SortInfo {
    public final Map<String, String> sortMap;
    public final Map<String, Integer> order;

    public SortInfo(Map<String, String> sortMap, Map<String, Integer> order) {
        this.sortMap = sortMap;
        this.order = order;
    }
}
