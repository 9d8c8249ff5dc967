package ru.seldalin.content;

/**
 * get and getItemId take data positions from 0 to getCount()-1, not adapter positions that include
 * loading rows.
 */
public interface MyContentProvider<ContentType> {
    int getCount();

    ContentType get(int i);

    long getItemId(int i);

    void addContentListener(MyContentListener l);

    void removeContentListener(MyContentListener l);

    boolean initCompleted();

    /**
     * For database backed providers should open the database
     */
    void activate();

    /**
     * For database backed providers should close the database
     */
    void deactivate();

    /**
     * Release all the resources that are used by provider.
     * For database backed providers should close the database.
     */
    void close();
}
