/*
 * Callbacks a provider sends before a refresh, after a load and on invalidation.
 */
package ru.seldalin.content;

public interface MyContentListener {
    void onReady();

    void onInvalidated();

    void onBeforeRefresh();
}
