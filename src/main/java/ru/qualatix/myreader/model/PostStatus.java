/*
 * Maps each post state to the names of its server, client and saved-client fields and to the tags
 * that add or remove that state.
 */
package ru.qualatix.myreader.model;

public enum PostStatus {
    /**
     * Only READ has a removal tag; the other three pass null there, so code that removes a state
     * must handle a null removeStatusGoogleTag.
     */
    READ("server_status", "status", "read_status_save", "user/-/state/com.google/read", "user/-/state/com.google/kept-unread"),
    STARRED("server_starred_status", "starred_status", "starred_status_save", "user/-/state/com.google/starred", null),
    LIKED("server_liked_status", "liked_status", "liked_status_save", "user/-/state/com.google/like", null),
    SHARED("server_shared_status", "shared_status", "shared_status_save", "user/-/state/com.google/broadcast", null);
    public final String serverStatusField;
    public final String clientStatusField;
    public final String clientSaveStatusField;
    public final String addStatusGoogleTag;
    public final String removeStatusGoogleTag;

    PostStatus(String serverStatusField, String clientStatusField, String clientSaveStatusField, String addStatusGoogleTag, String removeStatusGoogleTag) {
        this.serverStatusField = serverStatusField;
        this.clientStatusField = clientStatusField;
        this.clientSaveStatusField = clientSaveStatusField;
        this.addStatusGoogleTag = addStatusGoogleTag;
        this.removeStatusGoogleTag = removeStatusGoogleTag;
    }
}
