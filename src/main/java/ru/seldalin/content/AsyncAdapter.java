package ru.seldalin.content;

/**
 * Lets a list tell whether its data has been loaded at least once.
 */
public interface AsyncAdapter {
    /**
     * @return is underlying provider initialization completed
     */
    boolean isReady();
}
