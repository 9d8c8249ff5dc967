/*
 * Provider that can load more data at its start or end, with flags for each end: loading, end
 * reached and auto-load.
 */
package ru.seldalin.content.loading;

import ru.seldalin.content.MyContentProvider;

public interface LoadingContentProvider<ContentType> extends MyContentProvider<ContentType> {
    void loadEnd();

    boolean isEndReached();

    boolean isEndLoading();

    boolean isEndAutoLoad();


    void loadStart();

    boolean isStartReached();

    boolean isStartLoading();

    boolean isStartAutoLoad();
}
