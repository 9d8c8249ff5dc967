/*
 * Creates nine swipe actions, each bound to the same PostFragment, and exposes them as public
 * final fields. getAction turns a string key into one of those instances, so the same key always
 * returns the same object.
 */
package ru.qualatix.myreader.newimpl.post;

import ru.qualatix.common.swipe.SwipeAction;
import ru.qualatix.myreader.feeds.actions.ChangeStatusAction;
import ru.qualatix.myreader.feeds.actions.GoBackAction;
import ru.qualatix.myreader.feeds.actions.LikeAction;
import ru.qualatix.myreader.feeds.actions.LoadNextAction;
import ru.qualatix.myreader.feeds.actions.LoadPrevAction;
import ru.qualatix.myreader.feeds.actions.OpenBrowserAction;
import ru.qualatix.myreader.feeds.actions.SendLinkAction;
import ru.qualatix.myreader.feeds.actions.ShareAction;
import ru.qualatix.myreader.feeds.actions.StarAction;

public class PostActions {
	private final PostFragment fragment;
	
	public final SwipeAction prev;
	public final SwipeAction next;
	public final SwipeAction mark;
	public final SwipeAction back;
	public final SwipeAction like;
	public final SwipeAction browser;
	public final SwipeAction sendLink;
	public final SwipeAction share;
	public final SwipeAction star;

	/**
	 * Compares the constant with the argument, so a null key returns null without throwing.
	 * Unknown keys also return null. The key spellings differ from the field names, e.g.
	 * "send_link" returns sendLink and "open_browser" returns browser.
	 */
	SwipeAction getAction(String action){
		if ("prev".equals(action)){
			return prev;
		} else if ("next".equals(action)){
			return next;
		} else if ("mark".equals(action)){
			return mark;
		} else if ("star".equals(action)){
			return star;
		} else if ("share".equals(action)){
			return share;
		} else if ("like".equals(action)){
			return like;
		} else if ("send_link".equals(action)){
			return sendLink;
		} else if ("open_browser".equals(action)){
			return browser;
		} else if ("go_back".equals(action)){
			return back;
		} else {
			return null;
		}
	}
	
	/**
	 * Every action gets the fragment when it is built, so the instances are only valid for that
	 * fragment.
	 */
	public PostActions(PostFragment fragment) {
		this.fragment = fragment;
		this.prev = new LoadPrevAction(fragment);
		this.next = new LoadNextAction(fragment);
		this.mark = new ChangeStatusAction(fragment);
		this.back = new GoBackAction(fragment);
		this.like = new LikeAction(fragment);
		this.browser = new OpenBrowserAction(fragment);
		this.sendLink = new SendLinkAction(fragment);
		this.share = new ShareAction(fragment);
		this.star = new StarAction(fragment);
	}

}
