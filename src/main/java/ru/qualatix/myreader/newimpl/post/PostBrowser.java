/*
 * A WebView-based viewer for one feed post. It fills an embedded title bar with the post's feed,
 * title, date and author, position and status icons, then shows either the stored RSS content or a
 * web or mobilized page. setPostId records the id and position and starts a background lookup of
 * the Post; when the lookup finishes it calls setPost, which binds the title and, if the post
 * changed, loads the view chosen by getViewToOpen. A broadcast receiver registered in the
 * constructor and removed in onDestroy forwards change notices for the same post id to the
 * ChangeListener. The context menu, title clicks and share actions all act on the current post's
 * link, and saveState and restoreState carry the post, id, position and total across recreation.
 */
package ru.qualatix.myreader.newimpl.post;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.net.URL;

import ru.qualatix.common.DateTools;
import ru.qualatix.common.PostTools;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.R;
import ru.qualatix.myreader.mobilizers.Mobilizers;
import ru.qualatix.myreader.model.AccountPreferences;
import ru.qualatix.myreader.model.NewsView;
import ru.qualatix.myreader.model.Post;
import ru.qualatix.myreader.newimpl.Theme;
import ru.qualatix.myreader.text.processing.TextSourceHelper;
import ru.qualatix.myreader.text.servers.TinyHttpServer;
import ru.qualatix.task.AsTask;
import ru.qualatix.task.TaskExecutor;
import ru.qualatix.widgets.InternalBrowser;
import ru.qualatix.widgets.OnlineMode;
import ru.qualatix.widgets.WVClient;

public class PostBrowser extends InternalBrowser {
  /**
   * Script text that begins with the javascript: scheme, so passing it to loadUrl with call
   * expressions appended runs it in the current page. convertDom walks every element, gives
   * anchors the link color and everything else the text color, and sets each element's background.
   */
  private static String CONVERT = "javascript: function convertDom(textColor, backgroundColor, linksColor)\n"
      + "{\n"
      + "    var nodes = document.getElementsByTagName('*');\n"
      + "\n"
      + "    for(var i = 0; i < nodes.length; i++)\n"
      + "    {\n"
      + "        if(nodes[i].tagName == 'A')\n"
      + "        {\n"
      + "             nodes[i].style.color = linksColor;\n"
      + "        }\n"
      + "        else\n"
      + "        {\n"
      + "            nodes[i].style.color = textColor;\n"
      + "        }\n"
      + "\n"
      + "        nodes[i].style.background = backgroundColor;\n"
      + "        nodes[i].style.backgroundImage.src = \"\";\n"
      + "    }\n"
      + "}\n"
      + "\n"
      + "function convertBody(textColor, backgroundColor)\n"
      + "{\n"
      + "    document.body.style.color = textColor;\n"
      + "    document.body.style.background =  backgroundColor;\n"
      + "    document.body.style.backgroundImage.src = \"\";\n"
      + "}";

  /**
   * One listener is shared by all four context-menu items and dispatches on the item id.
   */
  private final MenuClickListener menuListener = new MenuClickListener();
  private final AccountPreferences accountPreferences;

  private final ChangeListener changeListener;
  private final PostFragment fragment;

  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Only broadcasts whose postId extra equals this browser's postId reach the ChangeListener,
      // together with the current pos and total. A missing extra reads as 0, so it matches only
      // when postId is 0.
      if (intent.getLongExtra("postId", 0) == postId) {
        changeListener.onChange(PostBrowser.this, pos, total);
      }
    }
  };

  private final View.OnClickListener titleListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      // The setting decides whether the link goes to an external activity or loads inside this
      // browser. The NEW_TASK flag lets the intent start from a non-Activity context.
      if (ValraZo.getSettings().isOpenLinksInBrowser()) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(post.link));
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(browserIntent);
      } else {
        openUrl(post.link, null, null);
      }
    }
  };

  private final View.OnClickListener starListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      fragment.star();
    }
  };
  /**
   * Set by setPostId or restoreState, and compared against incoming broadcasts by the receiver.
   */
  private long postId;
  /**
   * Limits reload() to one WebView reload per loaded page; loadRss and loadWeb clear it.
   */
  private boolean reloaded = false;
  /**
   * Drives the view-type label in bindViewType: true after loadWeb, false after loadRss.
   */
  private boolean mobilizedLoaded = false;
  /**
   * Gates listener notifications in setPost and the network branch of loadWeb.
   */
  private boolean active;
  private Post post;
  /**
   * Zero-based position; the title bar shows pos + 1.
   */
  private int pos;
  private int total;
  private LoadInfoTask loadInfoTask;
  private InternalBrowserListener listener;

  public PostBrowser(Context ctx, PostFragment fragment, ChangeListener changeListener, AccountPreferences accountPreferences) {
    super(ctx);
    this.accountPreferences = accountPreferences;
    // Registered on the application context, so each instance must reach onDestroy to remove the
    // registration.
    ValraZo.getCtx().registerReceiver(receiver, new IntentFilter("ru.qualatix.myreader.OnePostChange"));
    this.changeListener = changeListener;
    this.fragment = fragment;

    // Colors the progress view from the theme's viewBackgroundColor attribute, or light gray if
    // the attribute is unset; recycle releases the TypedArray.
    TypedArray a = ctx.obtainStyledAttributes(new
        int[]{R.attr.viewBackgroundColor});
    progress.setBackgroundColor(a.getColor(0, Color.LTGRAY));
    a.recycle();

    // Below Froyo the mode is forced to OFFLINE; otherwise it comes from the settings.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
      setMode(OnlineMode.OFFLINE);
    } else {
      setMode(ValraZo.getSettings().getMode());
    }
  }

  public void reload() {
    if (!reloaded) {
      // Any exception from the reload is swallowed, and the flag is still set afterwards, so later
      // calls do nothing until a new page is loaded.
      try {
        wv.reload();
        wv.clearHistory();
      } catch (Exception ex) {
      }
      reloaded = true;
    }
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  /**
   * The global preference is used unless the post has customSettings == 1, in which case the
   * post's own view and cached flag win. An RSS preference becomes MOBILIZED only when content is
   * downloaded (contentStatus 1) and opening cached is on; any non-RSS preference becomes
   * MOBILIZED. Example: RSS, openCached true, contentStatus 1 gives MOBILIZED; with contentStatus
   * 0 it stays RSS. With no post the result is RSS.
   */
  public NewsView getViewToOpen() {
    if (post != null) {
      NewsView viewToOpen = ValraZo.getSettings().getViewToOpen();

      boolean openCached = ValraZo.getSettings().isOpenCached();

      if (post.customSettings == 1) {
        viewToOpen = post.viewToOpen;
        openCached = post.loadCached == 1;
      }

      if (viewToOpen == NewsView.RSS) {
        if (post.contentStatus == 1 && openCached) {
          viewToOpen = NewsView.MOBILIZED;
        } else {
          viewToOpen = NewsView.RSS;
        }
      } else {
        viewToOpen = NewsView.MOBILIZED;
      }
      return viewToOpen;
    } else {
      return NewsView.RSS;
    }
  }


  public void onDestroy() {
    super.onDestroy();
    ValraZo.getCtx().unregisterReceiver(receiver);
  }

  public long getPostId() {
    return postId;
  }

  /**
   * The lookup result arrives asynchronously through LoadInfoTask.onPostExecute, which calls
   * setPost.
   */
  public void setPostId(long postId, int pos, int total) {
    this.postId = postId;
    this.pos = pos;
    this.total = total;
    loadInfoTask = new LoadInfoTask(this, Process.THREAD_PRIORITY_FOREGROUND);
    loadInfoTask.execute(postId);
  }

  public Post getPost() {
    return post;
  }

  /**
   * The title is bound on every call. The page is reloaded only when the id differs or either post
   * is null. For the same id the object is just replaced and the listener notified, so the current
   * page stays. For a null post nothing is bound or loaded, and the listener still gets null.
   */
  public void setPost(Post post) {
    bindTitle(post);


    if (post == null || this.post == null || post.id != this.post.id) {
      this.post = post;
      if (listener != null && active) {
        listener.onPostLoaded(post);
      }
      if (post != null) {
        NewsView viewToOpen = getViewToOpen();
        switch (viewToOpen) {
          case RSS:
            loadRss();
            break;
          default:
            loadWeb();
            break;
        }
      }
    } else {
      this.post = post;
      if (listener != null && active) {
        listener.onPostLoaded(post);
      }
    }
  }

  /**
   * Reads mobilizedLoaded, so it must run after that flag is updated.
   */
  private void bindViewType() {
    View titleView = getEmbeddedTitleBar();
    TextView viewType = (TextView) titleView.findViewById(R.id.view_type);

    if (mobilizedLoaded) {
      viewType.setText(R.string.mobilized);
    } else {
      viewType.setText(R.string.rss);
    }
  }

  /**
   * Does nothing for a null post. Example: pos 0 and total 12 show "1/12"; the play button reads
   * as video when enclosureTypeI is 1 and as audio otherwise.
   */
  private void bindTitle(Post post) {
    if (post != null) {
      View titleView = getEmbeddedTitleBar();
      TextView feedName = (TextView) titleView.findViewById(R.id.feed_name);
      TextView postName = (TextView) titleView.findViewById(R.id.post_name);
      TextView timeAuthor = (TextView) titleView.findViewById(R.id.time_author);
      TextView play = (TextView) titleView.findViewById(R.id.play);
      ImageView star = (ImageView) titleView.findViewById(R.id.star);
      TextView pos = (TextView) titleView.findViewById(R.id.position);
      pos.setText((this.pos + 1) + "/" + total);
      if (post.enclosureLink != null) {
        play.setText(post.enclosureTypeI == 1 ? R.string.play_video_file : R.string.play_audio_file);
        play.setOnClickListener(playListener);
        play.setVisibility(View.VISIBLE);
      } else {
        play.setVisibility(View.GONE);
      }

      postName.setOnClickListener(titleListener);
      star.setOnClickListener(starListener);

      // Returns false, so the long click is not consumed.
      postName.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
          return false;
        }
      });

      feedName.setText(post.feedTitle);
      postName.setText(Html.fromHtml(post.title));
      String dateAuthor = DateTools.fullFormatDate(post.published, getContext(),
          R.string.today);
      if (post.author != null) {
        dateAuthor = dateAuthor + "; " + getContext().getString(R.string.author) +
            " " + post.author;
      }
      timeAuthor.setText(dateAuthor);
      star.setImageResource(post.starStatus == 1 ? R.drawable.i_star_big :
          R.drawable.i_nostar_big);


      View download = titleView.findViewById(R.id.download);
      View downloadE = titleView.findViewById(R.id.download_e);
      View images = titleView.findViewById(R.id.images);
      View imagesE = titleView.findViewById(R.id.images_e);
      View audio = titleView.findViewById(R.id.enc_audio);
      View video = titleView.findViewById(R.id.enc_video);
      View audioD = titleView.findViewById(R.id.enc_audio_d);
      View videoD = titleView.findViewById(R.id.enc_video_d);
      View audioE = titleView.findViewById(R.id.enc_audio_e);
      View videoE = titleView.findViewById(R.id.enc_video_e);

      // For downStatus and contentStatus alike, 0 hides both indicators, -1 shows only the "_e"
      // view, and any other value shows only the plain view.
      if (post.downStatus == 0) {
        images.setVisibility(View.GONE);
        imagesE.setVisibility(View.GONE);
      } else if (post.downStatus == -1) {
        images.setVisibility(View.GONE);
        imagesE.setVisibility(View.VISIBLE);
      } else {
        images.setVisibility(View.VISIBLE);
        imagesE.setVisibility(View.GONE);
      }


      if (post.contentStatus == 0) {
        download.setVisibility(View.GONE);
        downloadE.setVisibility(View.GONE);
      } else if (post.contentStatus == -1) {
        download.setVisibility(View.GONE);
        downloadE.setVisibility(View.VISIBLE);
      } else {
        download.setVisibility(View.VISIBLE);
        downloadE.setVisibility(View.GONE);
      }

      // enclosureTypeI 0 hides all six enclosure views. Type 1 uses the video views and any other
      // type the audio views. enclosureStatus 1 shows the "_d" view, 0 the plain view and any
      // other value the "_e" view, so exactly one of the six is visible.
      if (post.enclosureTypeI == 0) {
        audio.setVisibility(View.GONE);
        video.setVisibility(View.GONE);
        audioD.setVisibility(View.GONE);
        videoD.setVisibility(View.GONE);
        audioE.setVisibility(View.GONE);
        videoE.setVisibility(View.GONE);
      } else if (post.enclosureTypeI == 1) {
        if (post.enclosureStatus == 1) {
          audioD.setVisibility(View.GONE);
          videoD.setVisibility(View.VISIBLE);
          audio.setVisibility(View.GONE);
          video.setVisibility(View.GONE);
          audioE.setVisibility(View.GONE);
          videoE.setVisibility(View.GONE);
        } else if (post.enclosureStatus == 0) {
          audioD.setVisibility(View.GONE);
          videoD.setVisibility(View.GONE);
          audio.setVisibility(View.GONE);
          video.setVisibility(View.VISIBLE);
          audioE.setVisibility(View.GONE);
          videoE.setVisibility(View.GONE);
        } else {
          audioD.setVisibility(View.GONE);
          videoD.setVisibility(View.GONE);
          audio.setVisibility(View.GONE);
          video.setVisibility(View.GONE);
          audioE.setVisibility(View.GONE);
          videoE.setVisibility(View.VISIBLE);
        }
      } else {
        if (post.enclosureStatus == 1) {
          audioD.setVisibility(View.VISIBLE);
          videoD.setVisibility(View.GONE);
          audio.setVisibility(View.GONE);
          video.setVisibility(View.GONE);
          audioE.setVisibility(View.GONE);
          videoE.setVisibility(View.GONE);
        } else if (post.enclosureStatus == 0) {
          audio.setVisibility(View.VISIBLE);
          video.setVisibility(View.GONE);
          audioD.setVisibility(View.GONE);
          videoD.setVisibility(View.GONE);
          audioE.setVisibility(View.GONE);
          videoE.setVisibility(View.GONE);
        } else {
          audio.setVisibility(View.GONE);
          video.setVisibility(View.GONE);
          audioD.setVisibility(View.GONE);
          videoD.setVisibility(View.GONE);
          audioE.setVisibility(View.VISIBLE);
          videoE.setVisibility(View.GONE);
        }
      }
    }
  }

  public boolean isMobilizedLoaded() {
    return mobilizedLoaded;
  }

  /**
   * The content URI holds the post id, downStatus and the fixed segment GOOGLE. Clearing reloaded
   * lets reload() act on the new page.
   */
  public void loadRss() {
    reloaded = false;
    openUrl("content://ru.qualatix.article/RSS/" + post.id + "/" + post.downStatus + "/GOOGLE", null, null, true);
    mobilizedLoaded = false;
    bindViewType();
  }

  public void loadWeb() {
    reloaded = false;
    Mobilizers mobilizer;
    if (post.customSettings == 1) {
      mobilizer = post.mobilizer;
    } else {
      mobilizer = accountPreferences.mobilizer;
    }

    if (mobilizer == null) {
      mobilizer = Mobilizers.INSTAPAPER;
    }
    if (post.contentStatus == 1) {
      openUrl("content://ru.qualatix.article/WEB/" + post.id + "/" + post.downStatus + "/" + mobilizer.name(),
          null, null, true);
    } else {
      if (active) {
        if (mobilizer != Mobilizers.ORIGINAL) {
          int port = TinyHttpServer.checkRunning();
          openUrl("http://127.0.0.1:" + port + "/WEB/" + post.id + "/" + post.downStatus + "/" + mobilizer.name(),
              null, loadRss, true);
        } else {
          openUrl(post.link, null, loadRss, true);
        }
      }
    }
    mobilizedLoaded = true;
    bindViewType();
  }

  @Override
  public void onGeneralCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
    // Items are ordered 0 to 3 and all route through menuListener.
    contextMenu.setHeaderTitle(R.string.open_link);
    MenuItem openLinkInternal = contextMenu.add(0, ID_OPEN_WEBVIEW, 0, getString(R.string.open_link_webview));
    MenuItem openLinkExternal = contextMenu.add(0, ID_OPEN_EXTERNAL, 1, getString(R.string.open_link_external));
    MenuItem copyLink = contextMenu.add(0, ID_COPY, 2, getString(android.R.string.copyUrl));
    MenuItem sendLink = contextMenu.add(0, ID_SHARE, 3, getString(R.string.send_link));

    openLinkInternal.setOnMenuItemClickListener(menuListener);
    openLinkExternal.setOnMenuItemClickListener(menuListener);
    copyLink.setOnMenuItemClickListener(menuListener);
    sendLink.setOnMenuItemClickListener(menuListener);
  }

  /**
   * This and the following link actions read getPost(), so they need a loaded post.
   */
  public void openLinkBrowser() {
    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getPost().link));
    getContext().startActivity(browserIntent);

  }

  public void copyLink() {
    // Uses the older android.text ClipboardManager, which takes plain text through setText.
    @SuppressWarnings("deprecation") ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
    cm.setText(getPost().link);
  }

  public void openLinkInternal() {
    openUrl(getPost().link, null, null);
  }

  public void sendLink() {
    Intent sendIntent = new Intent(Intent.ACTION_SEND);
    sendIntent.setType("text/plain");
    // TEXT_LINK and TEXT_ONLY both send "title link" as the text; SUBJECT_LINK puts the title in
    // the subject and only the link in the text. Any other template adds no extras.
    switch (ValraZo.getSettings().getShareLinkTemplate()) {
      case TEXT_LINK: {
        sendIntent.putExtra(Intent.EXTRA_TEXT, getPost().title + " " + getPost().link);
        break;
      }
      case SUBJECT_LINK: {
        sendIntent.putExtra(Intent.EXTRA_TEXT, getPost().link);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getPost().title);
        break;
      }
      case TEXT_ONLY: {
        sendIntent.putExtra(Intent.EXTRA_TEXT, getPost().title + " " + getPost().link);
        break;
      }
    }
    getContext().startActivity(Intent.createChooser(sendIntent, getContext().getString(R.string.send_link)));
  }

  /**
   * The RSS body is read by postId on the calling thread, placed after the link and two line
   * breaks, and passed through Html.fromHtml, so the extra is styled text rather than raw HTML.
   */
  public void sendText() {
    Intent sendIntent = new Intent(Intent.ACTION_SEND);
    sendIntent.setType("text/html");
    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getPost().title);
    StringBuilder content = TextSourceHelper.getRss(postId);
    sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getPost().link + "<br/><br/>" + content));
    getContext().startActivity(Intent.createChooser(sendIntent, getString(R.string.send_text)));
  }



  private View.OnClickListener playListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
      Uri uri = Uri.parse(post.enclosureLink);
      if (post.enclosureStatus == 1) {
        try {
          String sdFolder = PostTools.getPostSdFolder(post.id);
          sdFolder += "/";
          URL enclosureUrl = new URL(post.enclosureLink);
          uri = Uri.parse("file://" + sdFolder +
              PostTools.getFileName(enclosureUrl));
        } catch (MalformedURLException e) {
        }
      }
      mediaIntent.setDataAndType(uri,
          post.enclosureTypeI == 1 ? "video/*" : "audio/*");
      try {
        getContext().startActivity(mediaIntent);
      } catch (ActivityNotFoundException ex) {
        Toast.makeText(getContext(), R.string.player_not_found, Toast.LENGTH_LONG).show();
      }
    }
  };

  /**
   * Wraps loadRss so it can be handed to openUrl as a Runnable.
   */
  private Runnable loadRss = new Runnable() {


    @Override
    public void run() {
      loadRss();
    }
  };


  public void setListener(InternalBrowserListener listener) {
    this.listener = listener;
  }

  /**
   * Reads the post by id on the default executor at the given priority, and passes the result,
   * null included, to setPost.
   */
  private class LoadInfoTask extends AsTask<Long, Void, Post> {
    private final PostBrowser browser;

    public LoadInfoTask(PostBrowser browser, int priority) {
      super(TaskExecutor.DEFAULT_EXECUTOR, priority);
      this.browser = browser;
    }

    @Override
    protected Post doInBackground(Long... longs) {
      return ValraZo.getReadDao().getPost(longs[0]);
    }

    @Override
    protected String getLabel() {
      return "ViewFlowPostAdater/LoadInfoTask";
    }

    @Override
    protected void onPostExecute(Post post) {
      super.onPostExecute(post);
      browser.setPost(post);
    }
  }

  private class MenuClickListener implements MenuItem.OnMenuItemClickListener {
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
      switch (menuItem.getItemId()) {
        case ID_OPEN_WEBVIEW: {
          openLinkInternal();
          break;
        }
        case ID_OPEN_EXTERNAL: {
          openLinkBrowser();
          break;
        }
        case ID_COPY: {
          copyLink();
          break;
        }
        case ID_SHARE: {
          sendLink();
          break;
        }
      }
      // Reports every item as handled, including ids not listed.
      return true;
    }
  }

  /**
   * Invoked by the receiver with this browser and its current pos and total.
   */
  public interface ChangeListener {
    public void onChange(PostBrowser browser, int pos, int total);
  }

  @Override
  protected WVClient getWebViewClient() {
    // Extends the base client only to recolor pages once loading finishes.
    return new WVClient(this) {
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Pages served as RSS article content, and mobilized pages from the local server on its
        // port, keep their own styling; any other finished page is recolored with the theme by
        // running the CONVERT script through a javascript: URL.
        if (url != null && !url.startsWith("content://ru.qualatix.article/RSS/") &&
            !url.matches("http://127\\.0\\.0\\.1(:\\d+)?/WEB.*")
            && !(url.startsWith("content://ru.qualatix.article/RSS/") && url.endsWith("ORIGINAL"))) {
          Theme theme = ValraZo.getSettings().getTheme();
          // Theme colors are inserted as single-quoted script strings; convertBody runs first,
          // then convertDom.
          wv.loadUrl(CONVERT + "convertBody('" + theme.textColor + "', '" + theme.backgroundColor + "');\n" +
              "convertDom('" + theme.textColor + "', '" + theme.backgroundColor + "', '" + theme.linkColor + "');");
        }
      }
    };
  }


  /**
   * The post is stored as a Serializable, alongside the id and position fields that restoreState
   * reads back.
   */
  public void saveState(Bundle bundle) {
    super.saveState(bundle);
    bundle.putSerializable("post", post);
    bundle.putLong("postId", postId);
    bundle.putInt("pos", pos);
    bundle.putInt("total", total);
  }

  /**
   * The fields are restored before the base state, and an unfinished LoadInfoTask is cancelled, so
   * a pending lookup does not replace the restored post through setPost.
   */
  public void restoreState(Bundle state) {
    post = (Post) state.getSerializable("post");
    postId = state.getLong("postId");
    pos = state.getInt("pos");
    total = state.getInt("total");
    if (loadInfoTask != null) {
      if (loadInfoTask.getStatus() != AsTask.Status.FINISHED) {
        loadInfoTask.cancel(true);
      }
    }
    super.restoreState(state);
  }

  /**
   * Notified from setPost, only when a listener is set and the browser is active.
   */
  public interface InternalBrowserListener {

    public void onPostLoaded(Post post);
  }
}
