/*
 * Server operations a sync uses: fetching feeds, tags, ordering, counts, ids and entries, and
 * editing tags on posts.
 */
package ru.qualatix.sync;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import ru.qualatix.myreader.model.AtomResult;
import ru.qualatix.myreader.model.Feed;
import ru.qualatix.myreader.model.Post;
import ru.qualatix.myreader.model.SortInfo;

public interface SyncEngine {

    /**
     * Set once, at the start of doInBackground, before any child task starts.
     */
    public void setAuth(String auth);
    
    public AtomResult getAtom(String url, Integer limit, String continuation, String tag, boolean getTitlesOnly) throws Exception;
    
    public List<String> getTags(SortInfo sortInfo) throws Exception;

    public List<Feed> getSubscriptions(SortInfo sortInfo) throws Exception;

    public int getCount(String url, String tag) throws Exception;
    
    public List<String> getIds(String url, int limit, String continuation, Long sinceSeconds) throws Exception; 
    
    public AtomResult getItemContents(List<String> ids) throws Exception;
    
    public Map<String, String> getOrdering() throws Exception;
    
    /**
     * SaveStatusTask calls this once per batch with the tags to add and remove.
     */
    public void editTag(List<Post> posts, String add, String remove) throws IOException;
}
