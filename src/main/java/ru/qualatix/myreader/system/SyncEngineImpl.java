/*
 * Implements the sync module's SyncEngine interface with a GoogleReader client, so sync code can
 * fetch subscriptions, tags, ordering, counts, item ids and Atom content, and push tag edits,
 * through one object. Every method forwards its arguments unchanged, returns the client's result
 * and lets its exceptions propagate.
 */
package ru.qualatix.myreader.system;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import ru.qualatix.greader.GoogleReader;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.model.AtomResult;
import ru.qualatix.myreader.model.Feed;
import ru.qualatix.myreader.model.Post;
import ru.qualatix.myreader.model.SortInfo;
import ru.qualatix.sync.SyncEngine;

public class SyncEngineImpl implements SyncEngine {

    private final GoogleReader reader;

    public SyncEngineImpl() {
        // The protocol is read from ValraZo's settings only once, at construction. A later
        // settings change therefore reaches only engines built afterwards, and ValraZo's settings
        // must exist before the first instance is made.
        reader = new GoogleReader(ValraZo.getSettings().getProtocol());
    }

    @Override
    public void setAuth(String auth) {
        reader.setAuth(auth);
    }

    @Override
    public List<Feed> getSubscriptions(SortInfo sorting) throws Exception {
        return reader.getSubscriptions(sorting);
    }

    @Override
    public List<String> getTags(SortInfo sorting) throws Exception {
        return reader.getTags(sorting);
    }

    @Override
    public Map<String, String> getOrdering() throws Exception {
        return reader.getOrdering();
    }

    @Override
    public void editTag(List<Post> posts, String addTag, String removeTag) throws IOException {
        reader.editTag(posts, addTag, removeTag);
    }

    @Override
    public int getCount(String tag, String xt) throws Exception {
        return reader.getCount(tag, xt);
    }

    @Override
    public List<String> getIds(String tag, int maxIds, String xt, Long ot) throws Exception {
        return reader.getIds(tag, maxIds, xt, ot);
    }

    @Override
    public AtomResult getItemContents(List<String> ids) throws Exception {
        return reader.getItemContents(ids);
    }

    @Override
    public AtomResult getAtom(String tag, Integer maxPosts, String continuation, String xt, boolean getTitlesOnly) throws Exception {
        return reader.getAtom(tag, maxPosts, continuation, xt, getTitlesOnly);
    }
}
